/*
 * Builds an immutable snapshot of the keyboard's preferences from one private SharedPreferences
 * file named "settings". load reads every key with a fixed default, turns missing or unrecognised
 * enum names into a fallback, and clamps the numeric values that have limits. Each call returns a
 * new Settings, and nothing is cached, so a caller sees a later change only by calling load again.
 * The KEY_ constants are the storage names any writer of these preferences must use.
 * learningLanguage reads one value on its own, and load calls it too, so both paths share the same
 * default.
 */
package app.belvovia.inputmethod.settings

import android.content.Context
import android.content.SharedPreferences
import app.belvovia.inputmethod.core.InputOptions
import app.belvovia.inputmethod.core.store.SettingChoices
import app.belvovia.inputmethod.keyboard.HapticStrength
import app.belvovia.inputmethod.theme.Appearance
import app.belvovia.inputmethod.theme.TextSize

/**
 * The keyboard's preferences, loaded as a plain snapshot from the shared preferences.
 */
data class Settings(
    val layout: Layout,
    val heightPercent: Int,
    val fullscreenAdapt: Boolean,
    val bottomLeft: BottomAction,
    val bottomRight: BottomAction,
    val haptic: Boolean,
    val hapticStrength: HapticStrength,
    val keyPopup: Boolean,
    val keyTextSize: TextSize,
    val traditional: Boolean,
    val language: String?,
    val partner: String?,
    val keepChinese: Boolean,
    val voiceHoldSpace: Boolean,
    val swipeInput: Boolean,
    val flickSymbols: Boolean,
    /** The long-press-for-uppercase behaviour, opt-in. */
    val longPressUpper: Boolean,
    /** The shift press-and-flick quick clear. */
    val flickClear: Boolean,
    /** Swipe the space bar to move the caret. */
    val spaceCursor: Boolean,
    val arrangement: Arrangement,
    /** The shuangpin scheme's id. */
    val shuangpinScheme: String,
    val shuangpinHints: Boolean,
    /** Leave the raw shuangpin input in the preedit. */
    val shuangpinRawPreedit: Boolean,
    /** Let a wubi word start with pinyin. */
    val wubiMixed: Boolean,
    /** Remember what the user copies. */
    val recordClipboard: Boolean,
    val clipboardLimit: Int,
    /** Highlight code-shaped text in the clipboard. */
    val codeHighlight: Boolean,
    val inputOptions: InputOptions,
    val englishCandidates: Boolean,
    val glossFill: Boolean,
    val cloudPredict: Boolean,
    val cloudWifiOnly: Boolean,
    val contacts: Boolean,
    val contactDetails: Boolean,
    val theme: String,
    val appearance: Appearance,
    val textSize: TextSize,
    val toolbar: List<ToolbarTool>,
) {
    /**
     * Stored by enum name and matched exactly against name in load, so renaming a constant makes
     * saved values fall back to QWERTY. For example, a stored "WUBI" gives WUBI, while "wubi" or
     * an unknown name gives QWERTY.
     */
    enum class Layout { QWERTY, NINE_KEY, ZHUYIN, SHUANGPIN, WUBI }

    /** Which hand the essential controls lean towards. */
    enum class Arrangement { STANDARD, LEFT_THUMB }

    /**
     * Holds the storage keys, the defaults and the two readers. Every read goes through
     * preferences, so all callers work on the same named file.
     */
    companion object {
        /**
         * Bounds applied by coerceIn in load: a stored 40 becomes 70, a stored 200 becomes 150,
         * and the default of 100 passes through unchanged.
         */
        const val HEIGHT_MIN = 70
        const val HEIGHT_MAX = 150
        /**
         * Used only when the key is absent. A stored string is kept as it is, even if it names no
         * known scheme, and DEFAULT_THEME below behaves the same way.
         */
        const val DEFAULT_SHUANGPIN = "xiaohe"
        const val DEFAULT_THEME = "belvovia"

        /**
         * Several key strings differ from their property names, for example KEY_HEIGHT is
         * "height_percent" and KEY_PARTNER is "language_partner". Writers must use these constants
         * rather than the field names, or the values they store are never read.
         */
        const val KEY_LAYOUT = "layout"
        const val KEY_HEIGHT = "height_percent"
        const val KEY_FULLSCREEN = "fullscreen_adapt"
        const val KEY_BOTTOM_LEFT = "bottom_left"
        const val KEY_BOTTOM_RIGHT = "bottom_right"
        /**
         * KEY_HAPTIC and KEY_HAPTIC_STRENGTH are read independently, so a stored strength is kept
         * while haptic is off.
         */
        const val KEY_HAPTIC = "haptic"
        const val KEY_HAPTIC_STRENGTH = "haptic_strength"
        const val KEY_POPUP = "key_popup"
        const val KEY_KEY_TEXT_SIZE = "key_text_size"
        const val KEY_THEME = "theme"
        const val KEY_TEXT_SIZE = "text_size"
        const val KEY_TOOLBAR = "toolbar"
        const val KEY_TRADITIONAL = "traditional"
        const val KEY_LANGUAGE = "language"
        const val KEY_PARTNER = "language_partner"
        const val KEY_KEEP_CHINESE = "keep_chinese"
        const val KEY_VOICE_HOLD_SPACE = "voice_hold_space"
        const val KEY_SWIPE_INPUT = "swipe_input"
        const val KEY_FLICK_SYMBOLS = "flick_symbols"
        const val KEY_LONG_PRESS_UPPER = "long_press_upper"
        const val KEY_FLICK_CLEAR = "flick_clear"
        const val KEY_SPACE_CURSOR = "space_cursor"
        /**
         * Arrangement, like Layout, is matched by enum name, so any unmatched string gives
         * STANDARD.
         */
        const val KEY_ARRANGEMENT = "arrangement"
        const val KEY_SHUANGPIN = "shuangpin_scheme"
        const val KEY_SHUANGPIN_RAW = "shuangpin_raw_preedit"
        const val KEY_SHUANGPIN_HINTS = "shuangpin_hints"
        const val KEY_WUBI_MIXED = "wubi_mixed"
        const val KEY_RECORD_CLIPBOARD = "record_clipboard"
        /**
         * Read with getInt and raised to at least 1 by coerceAtLeast, so a stored 0 or -5 yields a
         * limit of 1.
         */
        const val KEY_CLIPBOARD_LIMIT = "clipboard_limit"
        const val KEY_CODE_HIGHLIGHT = "code_highlight"
        /**
         * From KEY_FUZZY through KEY_DICTIONARIES_STAMP, the keys feed the nested InputOptions
         * instead of top-level fields. KEY_FUZZY, KEY_DOMAINS and KEY_DISABLED_DICTIONARIES hold
         * string sets. KEY_EMOJI, KEY_KAOMOJI and KEY_SYMBOLS hold ints, and
         * KEY_DICTIONARIES_STAMP holds a long. SharedPreferences getters throw ClassCastException
         * when a key holds a different type, so writers must keep these types.
         */
        const val KEY_FUZZY = "fuzzy"
        const val KEY_FULL_WIDTH = "full_width_punctuation"
        const val KEY_PAIR_PUNCTUATION = "pair_punctuation"
        const val KEY_ENGLISH_PAIR_PUNCTUATION = "english_pair_punctuation"
        const val KEY_ENGLISH_IN_CHINESE = "english_in_chinese"
        const val KEY_CHINESE_FIRST = "chinese_first"
        /**
         * Read through learningLanguage rather than inline in load, so its default comes from
         * SettingChoices.defaultLearningLanguage in both places.
         */
        const val KEY_LEARNING_LANGUAGE = "learning_language"
        const val KEY_TRADITIONAL_VARIANT = "traditional_variant"
        const val KEY_ENGLISH_CANDIDATES = "english_candidates"
        const val KEY_GLOSS_FILL = "gloss_fill"
        const val KEY_CLOUD_PREDICT = "cloud_predict"
        const val KEY_CLOUD_WIFI_ONLY = "cloud_wifi_only"
        const val KEY_APPEARANCE = "appearance"
        const val KEY_CONTACTS = "contacts"
        const val KEY_CONTACT_DETAILS = "contact_details"
        const val KEY_LEARNING = "learning"
        const val KEY_HOLD_SELECTIONS = "hold_selections"
        const val KEY_SPELLING_CORRECTION = "spelling_correction"
        const val KEY_FOLLOW_UPS = "follow_ups"
        const val KEY_EMOJI = "emoji"
        const val KEY_KAOMOJI = "kaomoji"
        const val KEY_SYMBOLS = "symbols"
        /**
         * A missing KEY_DOMAINS gives SettingChoices.defaultDomains, but a stored empty set stays
         * empty. KEY_FUZZY and KEY_DISABLED_DICTIONARIES instead fall back to an empty set when
         * missing.
         */
        const val KEY_DOMAINS = "domains"
        const val KEY_DISABLED_DICTIONARIES = "disabled_dictionaries"
        const val KEY_DICTIONARIES_STAMP = "dictionaries_stamp"

        /**
         * MODE_PRIVATE keeps the file to this app. load and learningLanguage both obtain it here,
         * so they read the same stored data.
         */
        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        /**
         * The language being learned, read without building the whole snapshot.
         */
        fun learningLanguage(context: Context): String =
            preferences(context).getString(KEY_LEARNING_LANGUAGE, null)
                ?: SettingChoices.defaultLearningLanguage

        /**
         * Reads the current stored values into a new snapshot on every call. It returns defaults
         * for any missing key and does not write anything back, so an untouched install yields the
         * defaults without persisting them.
         */
        fun load(context: Context): Settings {
            // Fetched once and reused for every getter below. learningLanguage looks the file up
            // again for its single value.
            val preferences = preferences(context)
            // toSet copies each string set returned by getStringSet, so the snapshot keeps its own
            // set instead of the one the preferences handed out. Boolean defaults differ per key:
            // traditional, swipeInput, longPressUpper, shuangpinRawPreedit, wubiMixed,
            // englishPairPunctuation, chineseFirst, glossFill, cloudPredict and contacts start
            // off, and the other switches start on. dictionariesStamp defaults to 0L when nothing
            // is stored. Both keyTextSize and textSize go through TextSize.of, but they read
            // separate keys.
            return Settings(
                layout = Layout.entries.firstOrNull { it.name == preferences.getString(KEY_LAYOUT, null) }
                    ?: Layout.QWERTY,
                heightPercent = preferences.getInt(KEY_HEIGHT, 100).coerceIn(HEIGHT_MIN, HEIGHT_MAX),
                fullscreenAdapt = preferences.getBoolean(KEY_FULLSCREEN, true),
                bottomLeft = BottomAction.of(preferences.getString(KEY_BOTTOM_LEFT, null), BottomAction.SWITCH_INPUT_METHOD),
                bottomRight = BottomAction.of(preferences.getString(KEY_BOTTOM_RIGHT, null), BottomAction.VOICE),
                haptic = preferences.getBoolean(KEY_HAPTIC, true),
                hapticStrength = HapticStrength.of(preferences.getString(KEY_HAPTIC_STRENGTH, null)),
                keyPopup = preferences.getBoolean(KEY_POPUP, true),
                keyTextSize = TextSize.of(preferences.getString(KEY_KEY_TEXT_SIZE, null)),
                traditional = preferences.getBoolean(KEY_TRADITIONAL, false),
                language = preferences.getString(KEY_LANGUAGE, null),
                partner = preferences.getString(KEY_PARTNER, null),
                keepChinese = preferences.getBoolean(KEY_KEEP_CHINESE, true),
                voiceHoldSpace = preferences.getBoolean(KEY_VOICE_HOLD_SPACE, true),
                swipeInput = preferences.getBoolean(KEY_SWIPE_INPUT, false),
                flickSymbols = preferences.getBoolean(KEY_FLICK_SYMBOLS, true),
                longPressUpper = preferences.getBoolean(KEY_LONG_PRESS_UPPER, false),
                flickClear = preferences.getBoolean(KEY_FLICK_CLEAR, true),
                spaceCursor = preferences.getBoolean(KEY_SPACE_CURSOR, true),
                arrangement = Arrangement.entries.firstOrNull { it.name == preferences.getString(KEY_ARRANGEMENT, null) }
                    ?: Arrangement.STANDARD,
                shuangpinScheme = preferences.getString(KEY_SHUANGPIN, null) ?: DEFAULT_SHUANGPIN,
                shuangpinRawPreedit = preferences.getBoolean(KEY_SHUANGPIN_RAW, false),
                shuangpinHints = preferences.getBoolean(KEY_SHUANGPIN_HINTS, true),
                wubiMixed = preferences.getBoolean(KEY_WUBI_MIXED, false),
                recordClipboard = preferences.getBoolean(KEY_RECORD_CLIPBOARD, true),
                clipboardLimit = preferences.getInt(KEY_CLIPBOARD_LIMIT, SettingChoices.defaultClipboardLimit)
                    .coerceAtLeast(1),
                codeHighlight = preferences.getBoolean(KEY_CODE_HIGHLIGHT, true),
                inputOptions = InputOptions(
                    fuzzy = (preferences.getStringSet(KEY_FUZZY, null) ?: emptySet()).toSet(),
                    fullWidthPunctuation = preferences.getBoolean(KEY_FULL_WIDTH, true),
                    pairPunctuation = preferences.getBoolean(KEY_PAIR_PUNCTUATION, true),
                    englishPairPunctuation = preferences.getBoolean(KEY_ENGLISH_PAIR_PUNCTUATION, false),
                    englishInChinese = preferences.getBoolean(KEY_ENGLISH_IN_CHINESE, true),
                    chineseFirst = preferences.getBoolean(KEY_CHINESE_FIRST, false),
                    learningLanguage = learningLanguage(context),
                    traditionalVariant = preferences.getString(KEY_TRADITIONAL_VARIANT, null)
                        ?: SettingChoices.defaultTraditionalVariant,
                    learning = preferences.getBoolean(KEY_LEARNING, true),
                    holdSelections = preferences.getBoolean(KEY_HOLD_SELECTIONS, true),
                    spellingCorrection = preferences.getBoolean(KEY_SPELLING_CORRECTION, true),
                    followUps = preferences.getBoolean(KEY_FOLLOW_UPS, true),
                    emoji = preferences.getInt(KEY_EMOJI, SettingChoices.defaultEmoji),
                    kaomoji = preferences.getInt(KEY_KAOMOJI, SettingChoices.defaultKaomoji),
                    symbols = preferences.getInt(KEY_SYMBOLS, SettingChoices.defaultSymbols),
                    domains = preferences.getStringSet(KEY_DOMAINS, null)?.toSet()
                        ?: SettingChoices.defaultDomains,
                    disabledDictionaries = (preferences.getStringSet(KEY_DISABLED_DICTIONARIES, null)
                        ?: emptySet()).toSet(),
                    dictionariesStamp = preferences.getLong(KEY_DICTIONARIES_STAMP, 0L),
                ),
                englishCandidates = preferences.getBoolean(KEY_ENGLISH_CANDIDATES, true),
                glossFill = preferences.getBoolean(KEY_GLOSS_FILL, false),
                cloudPredict = preferences.getBoolean(KEY_CLOUD_PREDICT, false),
                cloudWifiOnly = preferences.getBoolean(KEY_CLOUD_WIFI_ONLY, true),
                contacts = preferences.getBoolean(KEY_CONTACTS, false),
                contactDetails = preferences.getBoolean(KEY_CONTACT_DETAILS, true),
                theme = preferences.getString(KEY_THEME, null) ?: DEFAULT_THEME,
                appearance = Appearance.of(preferences.getString(KEY_APPEARANCE, null)),
                textSize = TextSize.of(preferences.getString(KEY_TEXT_SIZE, null)),
                toolbar = ToolbarTool.parse(preferences.getString(KEY_TOOLBAR, null)),
            )
        }
    }
}
