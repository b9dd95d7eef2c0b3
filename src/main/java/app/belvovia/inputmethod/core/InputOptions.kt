/*
 * Holds the user's input settings as one immutable value and turns them into a JSON string with
 * snake_case keys. Settings change by copying with new values. toJson is the only conversion, and
 * it puts sets in a fixed order and clamps the phrase length, so equal settings give identical
 * text.
 */
package app.belvovia.inputmethod.core

import app.belvovia.inputmethod.core.store.SettingChoices
import org.json.JSONArray
import org.json.JSONObject

data class InputOptions(
    val fuzzy: Set<String> = emptySet(),
    val fullWidthPunctuation: Boolean = true,
    val pairPunctuation: Boolean = true,
    val englishPairPunctuation: Boolean = false,
    val englishInChinese: Boolean = true,
    val chineseFirst: Boolean = false,
    val learningLanguage: String = SettingChoices.defaultLearningLanguage,
    val traditionalVariant: String = SettingChoices.defaultTraditionalVariant,
    val learning: Boolean = true,
    val autoPhrase: Boolean = true,
    // Clamped to 2..10 when serialized.
    val autoPhraseMaxChars: Int = 4,
    // Enabled vocabulary domains.
    val domains: Set<String> = SettingChoices.defaultDomains,
    // Ids of dictionaries the user has switched off.
    val disabledDictionaries: Set<String> = emptySet(),
    val holdSelections: Boolean = true,
    val spellingCorrection: Boolean = true,
    val followUps: Boolean = true,
    val emoji: Int = SettingChoices.defaultEmoji,
    val kaomoji: Int = SettingChoices.defaultKaomoji,
    val symbols: Int = SettingChoices.defaultSymbols,
    val dictionariesStamp: Long = 0L,
) {
    /**
     * Fuzzy keys are written in the order of SettingChoices.fuzzy, and any key in fuzzy that is
     * not listed there is dropped. Domains and disabled dictionaries are sorted.
     * autoPhraseMaxChars 12 is written as 10 and 1 as 2. dictionariesStamp is not written, though
     * it still counts in data-class equality.
     */
    fun toJson(): String {
        return JSONObject()
            .put("fuzzy", JSONArray(SettingChoices.fuzzy.map { it.key }.filter(fuzzy::contains)))
            .put("full_width_punctuation", fullWidthPunctuation)
            .put("pair_punctuation", pairPunctuation)
            .put("english_pair_punctuation", englishPairPunctuation)
            .put("english_in_chinese", englishInChinese)
            .put("chinese_first", chineseFirst)
            .put("learning_language", learningLanguage)
            .put("traditional_variant", traditionalVariant)
            .put("learning", learning)
            .put("auto_phrase", autoPhrase)
            .put("auto_phrase_max_chars", autoPhraseMaxChars.coerceIn(2, 10))
            .put("domains", JSONArray(domains.toList().sorted()))
            .put("disabled_dictionaries", JSONArray(disabledDictionaries.toList().sorted()))
            .put("hold_selections", holdSelections)
            .put("spelling_correction", spellingCorrection)
            .put("follow_ups", followUps)
            .put("emoji", emoji)
            .put("kaomoji", kaomoji)
            .put("symbols", symbols)
            .toString()
    }

    companion object {
        const val LEARNING_OFF = "off"
    }
}
