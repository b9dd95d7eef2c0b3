/*
 * Lists the light/dark choices, each with the key it is stored under and a label resource. dark
 * resolves a choice to a boolean, and applyToApp hands it to the system as the app's night mode.
 */
package app.belvovia.inputmethod.theme

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import app.belvovia.inputmethod.R

/**
 * 亮/暗外观选项：跟随系统、亮色、暗色。
 */
enum class Appearance(val key: String, val label: Int) {
    SYSTEM("system", R.string.appearance_system),
    LIGHT("light", R.string.appearance_light),
    DARK("dark", R.string.appearance_dark);

    fun dark(context: Context): Boolean = when (this) {
        // SYSTEM follows the night bits of whatever configuration the given context carries.
        SYSTEM -> context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        LIGHT -> false
        DARK -> true
    }

    /**
     * Android 12 起通过 [UiModeManager.setApplicationNightMode] 设定本应用的夜间模式；更低版本不做处理。
     */
    fun applyToApp(context: Context) {
        // Below Android 12 the call returns without effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // If the service is unavailable, the safe call skips the update silently.
        context.getSystemService(UiModeManager::class.java)?.setApplicationNightMode(
            when (this) {
                SYSTEM -> UiModeManager.MODE_NIGHT_AUTO
                LIGHT -> UiModeManager.MODE_NIGHT_NO
                DARK -> UiModeManager.MODE_NIGHT_YES
            },
        )
    }

    companion object {
        /**
         * A null or unknown key falls back to SYSTEM; for example, of("sepia") returns SYSTEM.
         */
        fun of(key: String?): Appearance = entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
