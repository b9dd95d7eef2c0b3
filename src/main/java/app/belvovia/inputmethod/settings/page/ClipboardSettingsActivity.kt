/*
 * Builds the clipboard settings page as a list of views. It has a recording toggle and, only while
 * recording is on, a history-limit picker and a code-highlight toggle, followed by a link to the
 * sync page. Each control writes its preference straight to prefs. The recording toggle and the
 * limit picker then call rebuild, so content() reloads Settings and shows or hides the dependent
 * rows.
 */
package app.belvovia.inputmethod.settings.page

import android.content.Intent
import android.view.View
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.core.store.SettingChoices
import app.belvovia.inputmethod.settings.Settings

/** Clipboard recording, how much of it is kept, and syncing it between the user's devices. */
class ClipboardSettingsActivity : PageActivity() {

    override val title = R.string.section_clipboard

    override fun content(): List<View> {
        val settings = Settings.load(this)
        val items = mutableListOf<View>(
            ui.toggle(R.string.record_clipboard_title, null, settings.recordClipboard) { checked ->
                prefs.edit().putBoolean(Settings.KEY_RECORD_CLIPBOARD, checked).apply()
                // Rebuilding is what makes the limit picker and highlight toggle appear or
                // disappear to match the new value.
                rebuild()
            }
        )
        if (settings.recordClipboard) {
            items += limitPicker(settings)
            items += ui.toggle(
                R.string.code_highlight_title, R.string.code_highlight_note,
                settings.codeHighlight,
            ) { checked -> prefs.edit().putBoolean(Settings.KEY_CODE_HIGHLIGHT, checked).apply() }
        }
        return listOf(
            ui.group(null, items, getString(R.string.record_clipboard_note)),
            ui.group(null, arrayOf(
                ui.link(R.string.page_clipboard_sync, null) {
                    startActivity(Intent(this, ClipboardSyncActivity::class.java))
                },
            )),
        )
    }

    private fun limitPicker(settings: Settings): View {
        val limits = SettingChoices.clipboardLimits
        // If the stored limit is not one of the offered choices, indexOf gives -1, and
        // coerceAtLeast(0) selects the first choice instead, so the picker always has a valid
        // selection.
        val current = limits.indexOf(settings.clipboardLimit).coerceAtLeast(0)
        return ui.picker(
            R.string.clipboard_limit,
            getString(R.string.clipboard_limit_value, limits[current]),
            limits.map { getString(R.string.clipboard_limit_value, it) },
            current,
        ) { index ->
            prefs.edit().putInt(Settings.KEY_CLIPBOARD_LIMIT, limits[index]).apply()
            // Rebuild so the picker's displayed value label shows the newly chosen limit.
            rebuild()
        }
    }
}
