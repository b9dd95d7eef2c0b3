/*
 * Builds the game keyboard settings page as three groups: an on/off switch, look settings
 * (transparency, size, glosses) and one switch for each app listed by GameKeyboard.seen. Each
 * control saves its preference as soon as it changes. Only the size picker calls rebuild, which
 * runs content() again against a fresh GameKeyboard.load. onRestart rebuilds too, so coming back
 * to the page shows values that changed while it was away. App rows are ui.toggle rows with an
 * icon view inserted at their front, or a letter tile when the package manager gives no icon.
 */
package app.belvovia.inputmethod.settings.page

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.settings.GameKeyboard

/** Game keyboard settings and the apps it is used in. */
class GameKeyboardActivity : PageActivity() {

    override val title = R.string.page_game_keyboard

    override fun content(): List<View> {
        // Read once per build. The switches and slider do not rebuild, so each keeps showing its
        // own state until the next rebuild.
        val game = GameKeyboard.load(this)
        return listOf(
            ui.group(
                title = null,
                rows = arrayOf(
                    ui.toggle(R.string.page_game_keyboard, null, game.enabled) {
                        // Saved under the same key that GameKeyboard.load reads back as
                        // game.enabled.
                        prefs.edit().putBoolean(GameKeyboard.KEY_ENABLED, it).apply()
                    },
                ),
                footer = R.string.game_keyboard_note,
            ),
            ui.group(
                title = R.string.section_game_look,
                rows = arrayOf(
                    ui.slider(
                        title = R.string.game_transparency_title,
                        note = null,
                        min = 0,
                        max = GameKeyboard.TRANSPARENCY_MAX,
                        value = game.transparency,
                        step = 10,
                        format = { "$it%" },
                        onChange = { prefs.edit().putInt(GameKeyboard.KEY_TRANSPARENCY, it).apply() },
                    ),
                    ui.segmentedRow(
                        title = R.string.game_size_title,
                        options = GameKeyboard.Size.entries.map { getString(it.label) },
                        selected = game.size.ordinal,
                        onPick = {
                            prefs.edit().putString(GameKeyboard.KEY_SIZE, GameKeyboard.Size.entries[it].name)
                                .apply()
                            rebuild()
                        },
                    ),
                    ui.toggle(R.string.game_glosses_title, null, game.glosses) {
                        // No rebuild is needed because no other row depends on this value.
                        prefs.edit().putBoolean(GameKeyboard.KEY_GLOSSES, it).apply()
                    },
                ),
                footer = R.string.game_look_note,
            ),
            ui.group(
                title = getString(R.string.section_game_apps),
                rows = appRows(game),
                footer = getString(R.string.game_apps_note),
            ),
        )
    }

    // Rebuilt on return so the page shows the current state.
    override fun onRestart() {
        super.onRestart()
        rebuild()
    }

    /**
     * An app's switch is on when its package name is in game.apps. Flipping it goes through
     * GameKeyboard.setApp rather than writing to prefs here.
     */
    private fun appRows(game: GameKeyboard): List<View> {
        val apps = GameKeyboard.seen(this)
        if (apps.isEmpty()) {
            // A single plain row with the empty message keeps the group from showing with no rows.
            return listOf(ui.row(getString(R.string.game_apps_empty), null))
        }
        return apps.map { seen ->
            ui.toggle(
                seen.label,
                null,
                seen.packageName in game.apps,
                null,
            ) { GameKeyboard.setApp(this, seen.packageName, it) }.apply {
                val icon = appIcon(seen)
                // Inserting at index 0 puts the fixed 32dp square icon before the toggle row's own
                // children, with a 16dp start margin.
                addView(icon, 0, LinearLayout.LayoutParams(ui.dp(ICON_DP), ui.dp(ICON_DP)).apply {
                    marginStart = ui.dp(16)
                })
                // child 1 is the text block that now follows the inserted icon
                getChildAt(1).setPadding(ui.dp(12), ui.dp(12), ui.dp(8), ui.dp(12))
            }
        }
    }

    private fun appIcon(app: GameKeyboard.SeenApp): View {
        // runCatching turns any exception into null, for example the NameNotFoundException thrown
        // for a package that is no longer installed.
        val icon = runCatching { packageManager.getApplicationIcon(app.packageName) }.getOrNull()
        if (icon != null) {
            return ImageView(this).apply { setImageDrawable(icon) }
        }
        // Fall back to the first letter on a muted tile.
        return TextView(this).apply {
            // take(1) on an empty label gives an empty string, so the tile is then blank.
            text = app.label.take(1)
            gravity = Gravity.CENTER
            textSize = 13f
            setTextColor(Color.WHITE)
            background = ui.rounded(ui.colors.tileMuted, 8f)
        }
    }

    private companion object {
        const val ICON_DP = 32
    }
}
