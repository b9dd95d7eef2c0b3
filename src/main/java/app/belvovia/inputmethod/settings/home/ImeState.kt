package app.belvovia.inputmethod.settings.home

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

/** The two conditions that make this IME work: it is enabled in the system, and selected. */
data class ImeState(val enabled: Boolean, val current: Boolean) {

    val ready: Boolean get() = enabled && current

    companion object {
        fun of(context: Context): ImeState {
            val manager = context.getSystemService(InputMethodManager::class.java)
            // Any input method from this package counts as enabled.
            val enabled = manager.enabledInputMethodList.any { it.packageName == context.packageName }
            // DEFAULT_INPUT_METHOD holds a "package/class" id, so the trailing slash keeps a
            // package whose name merely starts with ours from matching. A null setting becomes
            // empty and counts as not current.
            val current = Settings.Secure
                .getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
                .orEmpty()
                .startsWith(context.packageName + "/")
            return ImeState(enabled, current)
        }

        /** Sends the user to the system's input method settings. */
        fun openSystemSettings(context: Context) {
            context.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }

        fun showPicker(context: Context) {
            context.getSystemService(InputMethodManager::class.java).showInputMethodPicker()
        }
    }
}
