/*
 * Builds the keyboard settings page as a list of grouped rows, each seeded from one Settings
 * snapshot and each writing its change straight into prefs when the user acts. Rows whose change
 * alters what the page shows (the fullscreen toggle, haptic, key text size, the bottom pickers and
 * the arrangement) call rebuild() after saving. The height slider and the plain toggles only save.
 * onRestart also calls rebuild(), so the game keyboard summary is refreshed on return from its
 * page.
 */
package app.belvovia.inputmethod.settings.page

import android.content.Intent
import android.view.View

import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.keyboard.HapticStrength
import app.belvovia.inputmethod.settings.BottomAction
import app.belvovia.inputmethod.settings.GameKeyboard
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.theme.TextSize

/** The keyboard page of the Settings App: size, keys, gestures, and the game
 * keyboard entry. */
class KeyboardSettingsActivity : PageActivity() {
    override val title = R.string.page_keyboard

    override fun content() = with(ui) {
        // Loaded once per content() call; every row takes its starting value from this snapshot,
        // not from prefs directly.
        val current = Settings.load(this@KeyboardSettingsActivity)
        listOf(
            group(
                getString(R.string.section_size),
                listOf(
                    slider(
                        R.string.height_title, null, Settings.HEIGHT_MIN, Settings.HEIGHT_MAX, current.heightPercent, 1,
                        { "$it%" },
                    ) { prefs.edit().putInt(Settings.KEY_HEIGHT, it).apply() },
                    toggle(R.string.fullscreen_title, null, current.fullscreenAdapt) {
                        // The bottom pickers exist only while fullscreen adaptation is on, so this
                        // toggle rebuilds to show or hide them.
                        prefs.edit().putBoolean(Settings.KEY_FULLSCREEN, it).apply()
                        rebuild()
                    },
                ) + bottomPickers(current),
                "${getString(R.string.height_note)}\n${getString(R.string.fullscreen_note)}",
            ),
            group(
                R.string.section_keys,
                hapticRow(current),
                segmentedRow(
                    R.string.key_text_size_title,
                    TextSize.entries.map { getString(it.label) },
                    current.keyTextSize.ordinal,
                ) {
                    // The segment index follows TextSize.entries order, which is also the label
                    // order; the enum's key is stored, not its ordinal.
                    prefs.edit().putString(Settings.KEY_KEY_TEXT_SIZE, TextSize.entries[it].key).apply()
                    rebuild()
                },
                toggle(R.string.popup_title, R.string.popup_note, current.keyPopup) {
                    prefs.edit().putBoolean(Settings.KEY_POPUP, it).apply()
                },
                arrangementPicker(current),
                footer = R.string.arrangement_note,
            ),
            group(
                R.string.section_gestures,
                toggle(
                    R.string.swipe_input_title,
                    R.string.swipe_input_note,
                    current.swipeInput,
                ) { prefs.edit().putBoolean(Settings.KEY_SWIPE_INPUT, it).apply() },
                toggle(
                    R.string.flick_symbols_title,
                    R.string.flick_symbols_note,
                    current.flickSymbols,
                ) { prefs.edit().putBoolean(Settings.KEY_FLICK_SYMBOLS, it).apply() },
                toggle(
                    R.string.long_press_upper_title,
                    R.string.long_press_upper_note,
                    current.longPressUpper,
                ) { prefs.edit().putBoolean(Settings.KEY_LONG_PRESS_UPPER, it).apply() },
                toggle(
                    R.string.flick_clear_title,
                    R.string.flick_clear_note,
                    current.flickClear,
                ) { prefs.edit().putBoolean(Settings.KEY_FLICK_CLEAR, it).apply() },
                toggle(
                    R.string.space_cursor_title,
                    R.string.space_cursor_note,
                    current.spaceCursor,
                ) { prefs.edit().putBoolean(Settings.KEY_SPACE_CURSOR, it).apply() },
                toggle(
                    R.string.voice_hold_space_title,
                    R.string.voice_hold_space_note,
                    current.voiceHoldSpace,
                ) { prefs.edit().putBoolean(Settings.KEY_VOICE_HOLD_SPACE, it).apply() },
                toggle(
                    R.string.keep_chinese_title,
                    R.string.keep_chinese_note,
                    current.keepChinese,
                ) { prefs.edit().putBoolean(Settings.KEY_KEEP_CHINESE, it).apply() },
            ),
            group(
                null,
                link(
                    R.string.page_game_keyboard,
                    getString(if (GameKeyboard.load(this@KeyboardSettingsActivity).enabled) R.string.value_on else R.string.value_off),
                ) {
                    // The on/off value beside this link is read when the page is built, and
                    // onRestart rebuilds to pick up changes made on that page.
                    startActivity(
                        Intent(
                            this@KeyboardSettingsActivity,
                            GameKeyboardActivity::class.java,
                        ),
                    )
                },
            ),
        )
    }

    /**
     * Rebuilds whenever the activity comes back to the foreground after being stopped, for example
     * on return from the game keyboard page.
     */
    override fun onRestart() {
        super.onRestart()
        rebuild()
    }

    /** Haptic row: off plus each strength, in one picker. */
    private fun hapticRow(current: Settings): View {
        // Index 0 means off, and index i means HapticStrength.entries[i - 1].
        val labels = listOf(getString(R.string.value_off)) +
            HapticStrength.entries.map { getString(it.label) }
        // Example: haptic on with the strength of ordinal 1 gives segment 2, while haptic off
        // gives 0 whatever strength is stored.
        val index = if (current.haptic) current.hapticStrength.ordinal + 1 else 0
        return ui.segmentedRow(R.string.haptic_title, labels, index) {
            // The inner apply is Kotlin's scope function on the editor, and the final apply()
            // saves. Choosing off writes only the flag, so the stored strength is left as it was.
            prefs.edit()
                .putBoolean(Settings.KEY_HAPTIC, it > 0)
                .apply {
                    if (it > 0) putString(Settings.KEY_HAPTIC_STRENGTH, HapticStrength.entries[it - 1].key)
                }.apply()
            rebuild()
        }
    }

    /** Shown only in fullscreen-adaptation mode; picking the action the other
     * side holds hands that side this side's previous action. */
    private fun bottomPickers(current: Settings): List<View> {
        // Returning an empty list leaves the size group with just the slider and the fullscreen
        // toggle.
        if (!current.fullscreenAdapt) return emptyList()
        return listOf(
            bottomPicker(R.string.bottom_left, Settings.KEY_BOTTOM_LEFT, current.bottomLeft, Settings.KEY_BOTTOM_RIGHT, current.bottomRight),
            bottomPicker(R.string.bottom_right, Settings.KEY_BOTTOM_RIGHT, current.bottomRight, Settings.KEY_BOTTOM_LEFT, current.bottomLeft),
        )
    }

    /**
     * Writes the chosen action's enum name under key. If the choice equals the other side's
     * action, the other side gets this side's previous value. Example: with left A and right B,
     * picking B for left gives left B and right A. NONE is exempt, so both sides may be NONE.
     */
    private fun bottomPicker(title: Int, key: String, value: BottomAction, otherKey: String, other: BottomAction): View {
        val actions = BottomAction.entries
        // The current entry is selected by its position in BottomAction.entries, which is also the
        // order of the option labels.
        return ui.picker(title, getString(value.label), actions.map { getString(it.label) }, actions.indexOf(value)) {
            val chosen = actions[it]
            prefs.edit()
                .putString(key, chosen.name)
                .apply { if (chosen == other && chosen != BottomAction.NONE) putString(otherKey, value.name) }
                .apply()
            rebuild()
        }
    }

    private fun arrangementPicker(current: Settings): View {
        // Label i stands for Settings.Arrangement.entries[i]; the current label is looked up by
        // the stored arrangement's ordinal.
        val labels = listOf(R.string.arrangement_standard, R.string.arrangement_left_thumb)
            .map { getString(it) }
        val index = current.arrangement.ordinal
        return ui.picker(R.string.arrangement_title, labels[index], labels, index) {
            // Stores the enum name of the picked arrangement.
            prefs.edit().putString(Settings.KEY_ARRANGEMENT, Settings.Arrangement.entries[it].name).apply()
            rebuild()
        }
    }
}
