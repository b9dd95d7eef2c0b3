/*
 * Enumerates the bottom-bar button actions, each pairing a string resource label with an optional
 * panel icon; NONE has no icon, and stored names map back through of.
 */
package app.belvovia.inputmethod.settings

import androidx.annotation.StringRes
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.panel.base.PanelIcons.Icon

/** 底栏按钮动作。 */
enum class BottomAction(@StringRes val label: Int, val icon: PanelIcons.Icon?) {
    SWITCH_INPUT_METHOD(R.string.bottom_switch, Icon.GLOBE),
    VOICE(R.string.bottom_voice, Icon.MIC),
    CLIPBOARD(R.string.bottom_clipboard, Icon.CLIPBOARD),
    HIDE_KEYBOARD(R.string.bottom_hide, Icon.HIDE),
    NONE(R.string.bottom_none, null);

    companion object {
        /**
         * Matches the exact enum name, so a null, unknown or renamed name returns the caller's
         * fallback.
         */
        fun of(name: String?, fallback: BottomAction): BottomAction =
            BottomAction.entries.firstOrNull { it.name == name } ?: fallback
    }
}
