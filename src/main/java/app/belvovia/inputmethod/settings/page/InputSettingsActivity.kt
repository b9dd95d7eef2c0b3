/*
 * Builds the Chinese input settings page from one Settings snapshot, in groups for layout, pinyin,
 * mixed language, extras, punctuation and learning. Each control saves its preference at once with
 * prefs.edit().apply(). Controls whose value changes which rows appear, or what a summary shows,
 * also call rebuild, so content() runs again against a fresh Settings.load. The chosen layout
 * decides the rows that follow the layout picker: shuangpin gets a scheme picker and two toggles,
 * wubi gets one toggle, and the other layouts get none. Pickers map the selected index back to a
 * key in their choice list, so the order of each list ties screen positions to stored values.
 */
package app.belvovia.inputmethod.settings.page

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.core.store.SettingChoices
import app.belvovia.inputmethod.core.store.Shuangpin
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.home.SettingsPage

/** Chinese input settings. */
class InputSettingsActivity : PageActivity() {

    override val title = R.string.page_input

    override fun content(): List<View> {
        // Loaded once per build, so rebuild is what brings these values up to date after a change.
        val settings = Settings.load(this)
        val options = settings.inputOptions

        return listOf(
            ui.group(
                title = getString(R.string.section_layout),
                rows = listOf<View>(layoutPicker(settings.layout)) + schemeRows(settings),
                footer = getString(layoutNote(settings.layout)),
            ),
            ui.group(
                title = R.string.section_pinyin,
                rows = arrayOf(
                    fuzzyPicker(settings),
                    ui.toggle(R.string.spelling_correction_title, R.string.spelling_correction_note,
                        options.spellingCorrection) {
                        // This toggle and the ones below only save their value, because no other
                        // row or summary depends on them.
                        prefs.edit().putBoolean(Settings.KEY_SPELLING_CORRECTION, it).apply()
                    },
                    ui.toggle(R.string.hold_selections_title, R.string.hold_selections_note,
                        options.holdSelections) {
                        prefs.edit().putBoolean(Settings.KEY_HOLD_SELECTIONS, it).apply()
                    },
                    ui.toggle(R.string.follow_ups_title, R.string.follow_ups_note,
                        options.followUps) {
                        prefs.edit().putBoolean(Settings.KEY_FOLLOW_UPS, it).apply()
                    },
                ),
                footer = R.string.fuzzy_note,
            ),
            ui.group(
                title = getString(R.string.section_mixed),
                rows = mixedRows(settings),
                footer = getString(R.string.english_in_chinese_note),
            ),
            ui.group(
                title = R.string.section_extras,
                rows = arrayOf(
                    extraRow(R.string.extras_emoji, Settings.KEY_EMOJI, options.emoji),
                    extraRow(R.string.extras_kaomoji, Settings.KEY_KAOMOJI, options.kaomoji),
                    extraRow(R.string.extras_symbols, Settings.KEY_SYMBOLS, options.symbols),
                ),
                footer = R.string.extras_note,
            ),
            ui.group(
                title = R.string.section_punctuation,
                rows = arrayOf(
                    ui.toggle(R.string.full_width_title, R.string.full_width_note,
                        options.fullWidthPunctuation) {
                        prefs.edit().putBoolean(Settings.KEY_FULL_WIDTH, it).apply()
                    },
                    ui.toggle(R.string.pair_punctuation_title, R.string.pair_punctuation_note,
                        options.pairPunctuation) {
                        prefs.edit().putBoolean(Settings.KEY_PAIR_PUNCTUATION, it).apply()
                    },
                    ui.toggle(R.string.english_pair_punctuation_title,
                        R.string.english_pair_punctuation_note, options.englishPairPunctuation) {
                        prefs.edit().putBoolean(Settings.KEY_ENGLISH_PAIR_PUNCTUATION, it).apply()
                    },
                    variantPicker(settings),
                ),
                footer = R.string.traditional_variant_note,
            ),
            ui.group(
                title = null,
                rows = arrayOf(
                    ui.toggle(R.string.learning_title, null, options.learning) {
                        prefs.edit().putBoolean(Settings.KEY_LEARNING, it).apply()
                    },
                ),
                footer = R.string.learning_note,
            ),
        )
    }

    /** Row of layout tiles; tapping one switches to that layout. */
    private fun layoutPicker(current: Settings.Layout): LinearLayout {
        // Each LAYOUT_LEGENDS entry becomes a cell with a caption tile and the layout name
        // underneath. The cell that matches current is marked selected and drawn in brand colours
        // with a 2dp border. Tapping a cell stores layout.name and rebuilds, which also swaps the
        // scheme rows and the group footer.
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(ui.dp(8), ui.dp(14), ui.dp(8), ui.dp(12))
            for ((layout, caption) in LAYOUT_LEGENDS) {
                val selected = layout == current
                val color = if (selected) ui.colors.brand else ui.colors.text
                val cell = LinearLayout(this@InputSettingsActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    isSelected = selected
                    // The layout name is given as the content description, since the caption alone
                    // is a short glyph.
                    contentDescription = getString(SettingsPage.layoutName(layout))
                    setOnClickListener {
                        prefs.edit().putString(Settings.KEY_LAYOUT, layout.name).apply()
                        rebuild()
                    }
                }
                cell.addView(
                    ui.text(caption, 15f, color, true).apply {
                        gravity = Gravity.CENTER
                        background = ui.rounded(
                            if (selected) ui.colors.brandSoft else ui.colors.surface, 8f,
                        ).apply {
                            // The stroke is ui.dp(2) when selected. Otherwise it is maxOf(1,
                            // ui.dp(1) / 2) * 2, an even width of at least 2: if ui.dp(1) is 3,
                            // 3/2 is 1 and the stroke is 2; if it is 4, the stroke is 4.
                            setStroke(
                                if (selected) ui.dp(2) else maxOf(1, ui.dp(1) / 2) * 2,
                                if (selected) ui.colors.brand else ui.colors.divider,
                            )
                        }
                    },
                    LinearLayout.LayoutParams(ui.dp(52), ui.dp(40)),
                )
                cell.addView(
                    ui.text(getString(SettingsPage.layoutName(layout)), 12f, color).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, ui.dp(8), 0, 0)
                    },
                )
                // A width of 0 with weight 1 splits the row evenly among the five cells.
                addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
    }

    /** Note shown under the layout picker. */
    private fun layoutNote(layout: Settings.Layout) = when (layout) {
        // Only nine-key has its own note; every other layout, including shuangpin and wubi, shows
        // layout_english_note.
        Settings.Layout.NINE_KEY -> R.string.layout_nine_note
        else -> R.string.layout_english_note
    }

    private fun schemeRows(settings: Settings): List<View> = when (settings.layout) {
        // A stored scheme key that matches no choice makes indexOfFirst return -1, and
        // coerceAtLeast(0) then shows the first scheme instead. getOrNull with orEmpty gives an
        // empty label if the choice list is empty.
        Settings.Layout.SHUANGPIN -> Shuangpin.choices.let { all ->
            val current = all.indexOfFirst { it.key == settings.shuangpinScheme }.coerceAtLeast(0)
            listOf(
                ui.picker(R.string.shuangpin_scheme, all.getOrNull(current)?.label.orEmpty(),
                    all.map { it.label }, current) {
                    // Saves the key at the picked index, then rebuilds so the picker's summary
                    // shows the new scheme's label.
                    prefs.edit().putString(Settings.KEY_SHUANGPIN, all[it].key).apply()
                    rebuild()
                },
                ui.toggle(R.string.shuangpin_raw_title, R.string.shuangpin_raw_note,
                    settings.shuangpinRawPreedit) {
                    prefs.edit().putBoolean(Settings.KEY_SHUANGPIN_RAW, it).apply()
                },
                ui.toggle(R.string.shuangpin_hints_title, R.string.shuangpin_hints_note,
                    settings.shuangpinHints) {
                    prefs.edit().putBoolean(Settings.KEY_SHUANGPIN_HINTS, it).apply()
                },
            )
        }
        Settings.Layout.WUBI -> listOf(ui.toggle(
            R.string.wubi_mixed_title, R.string.wubi_mixed_note, settings.wubiMixed,
        ) { prefs.edit().putBoolean(Settings.KEY_WUBI_MIXED, it).apply() })
        else -> emptyList()
    }

    /** Multi-select picker for the fuzzy pinyin pairs. */
    private fun fuzzyPicker(settings: Settings): View {
        val all = SettingChoices.fuzzy
        // enabled[i] is true when choice i's key is in the saved fuzzy set. count drives the
        // summary: with none enabled it shows fuzzy_off, and with three enabled it shows fuzzy_on
        // formatted with 3.
        val enabled = BooleanArray(all.size) { all[it].key in settings.inputOptions.fuzzy }
        val count = enabled.count { it }
        // On confirm, the keys at checked positions are saved as the new set, which replaces the
        // old one completely. An empty selection saves an empty set.
        return ui.multiPicker(
            title = R.string.fuzzy_title,
            value = if (count == 0) getString(R.string.fuzzy_off) else getString(R.string.fuzzy_on, count),
            options = all.map { it.label },
            checked = enabled,
        ) { selections ->
            prefs.edit().putStringSet(Settings.KEY_FUZZY, all.filterIndexed { i, _ -> selections[i] }
                .map { it.key }.toSet()).apply()
            // Rebuild so the summary count matches the set just saved.
            rebuild()
        }
    }

    /**
     * The chinese-first toggle is present only while english-in-chinese is on, which is why that
     * switch rebuilds the page. The english-candidates toggle is always present and is read from
     * settings rather than inputOptions.
     */
    private fun mixedRows(settings: Settings): List<View> {
        val options = settings.inputOptions
        val rows = mutableListOf<View>(
            ui.toggle(R.string.english_in_chinese_title, null, options.englishInChinese) {
                prefs.edit().putBoolean(Settings.KEY_ENGLISH_IN_CHINESE, it).apply()
                rebuild()
            },
        )
        if (options.englishInChinese) rows += ui.toggle(
            R.string.chinese_first_title, null, options.chineseFirst,
        ) { prefs.edit().putBoolean(Settings.KEY_CHINESE_FIRST, it).apply() }
        rows += ui.toggle(
            R.string.english_candidates_title, R.string.english_candidates_note,
            settings.englishCandidates,
        ) { prefs.edit().putBoolean(Settings.KEY_ENGLISH_CANDIDATES, it).apply() }
        return rows
    }

    /**
     * Each value in extraCounts becomes a segment, with 0 labelled as off. A stored count that is
     * not in the list selects the first segment. The picked segment's number is saved as an int
     * under the preference key passed in.
     */
    private fun extraRow(title: Int, preference: String, current: Int): View {
        val options = SettingChoices.extraCounts
        return ui.segmentedRow(
            title = title,
            options = options.map { if (it == 0) getString(R.string.extras_off) else "$it" },
            selected = options.indexOf(current).coerceAtLeast(0),
        ) {
            prefs.edit().putInt(preference, options[it]).apply()
            // Rebuild so the segment selection is drawn again from the saved value.
            rebuild()
        }
    }

    /**
     * The shown value comes from traditionalVariantName(current). The picked index maps back to a
     * key in traditionalVariants, and the page is rebuilt so that value updates.
     */
    private fun variantPicker(settings: Settings): View {
        val all = SettingChoices.traditionalVariants
        val current = settings.inputOptions.traditionalVariant
        return ui.picker(
            title = R.string.traditional_variant_title,
            value = SettingChoices.traditionalVariantName(current),
            options = all.map { it.label },
            selected = all.indexOfFirst { it.key == current },
        ) {
            prefs.edit().putString(Settings.KEY_TRADITIONAL_VARIANT, all[it].key).apply()
            rebuild()
        }
    }

    companion object {
        /**
         * The order of this list sets the left-to-right order of the tiles. Each pair gives a
         * layout and the short caption drawn on its tile.
         */
        private val LAYOUT_LEGENDS = listOf(
            Settings.Layout.QWERTY to "QW",
            Settings.Layout.NINE_KEY to "9",
            Settings.Layout.SHUANGPIN to "双",
            Settings.Layout.WUBI to "五",
            Settings.Layout.ZHUYIN to "ㄅ",
        )
    }
}
