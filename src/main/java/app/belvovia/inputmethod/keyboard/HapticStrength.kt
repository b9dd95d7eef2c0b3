/*
 * Maps stored haptic-strength keys to three levels, each with its label string.
 */
package app.belvovia.inputmethod.keyboard

import androidx.annotation.StringRes

import app.belvovia.inputmethod.R

/** 触感强度档位；未知取值按标准档处理。 */
enum class HapticStrength(val key: String, @param:StringRes val label: Int) {
    LIGHT("light", R.string.haptic_light),
    STANDARD("standard", R.string.haptic_standard),
    STRONG("strong", R.string.haptic_strong);

    companion object {
        /**
         * Null or unknown keys, including an unset preference, give STANDARD.
         */
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: STANDARD
    }
}
