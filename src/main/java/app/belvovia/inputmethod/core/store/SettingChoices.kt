/*
 * Turns one JSON string from the native layer into option lists, default values and label lookups
 * for the settings selectors. Every property reads the shared lazy object, so the native call runs
 * once, on first access to any property. If that call throws or yields null, an empty object is
 * used instead: lists come back empty, string defaults come back empty, and numeric defaults use
 * the built-in fallbacks.
 */
package app.belvovia.inputmethod.core.store

import app.belvovia.inputmethod.core.Native
import org.json.JSONArray
import org.json.JSONObject

/**
 * Labels and value lists for the settings selectors, read from the native layer.
 */
object SettingChoices {
    private val json: JSONObject by lazy {
        JSONObject(runCatching { Native.settingChoices() }.getOrNull() ?: "{}")
    }

    val fuzzy: List<Choice> by lazy { choices("fuzzy") }

    val learningLanguages: List<Choice> by lazy { choices("learning_languages") }
    val defaultLearningLanguage: String by lazy { json.optString("default_learning_language") }

    val traditionalVariants: List<Choice> by lazy { choices("traditional_variants") }
    val defaultTraditionalVariant: String by lazy { json.optString("default_traditional_variant") }

    /**
     * Turning the array into a set collapses any duplicate domain names.
     */
    val defaultDomains: Set<String> by lazy {
        val array = json.optJSONArray("default_domains") ?: JSONArray()
        (0 until array.length()).map(array::getString).toSet()
    }

    val clipboardLimits: List<Int> by lazy {
        val array = json.optJSONArray("clipboard_limits") ?: JSONArray()
        (0 until array.length()).map(array::getInt)
    }
    /**
     * Falls back to 1 when the key is absent, as do the other counts below with their own
     * fallbacks.
     */
    val defaultClipboardLimit: Int by lazy { json.optInt("default_clipboard_limit", 1) }

    val extraCounts: List<Int> by lazy {
        val array = json.optJSONArray("extra_counts") ?: JSONArray()
        (0 until array.length()).map(array::getInt)
    }
    val defaultEmoji: Int by lazy { json.optInt("default_emoji", 3) }
    val defaultKaomoji: Int by lazy { json.optInt("default_kaomoji", 1) }
    val defaultSymbols: Int by lazy { json.optInt("default_symbols", 1) }

    fun learningLanguageName(code: String): String =
        label(learningLanguages, code, defaultLearningLanguage)

    fun traditionalVariantName(key: String): String =
        label(traditionalVariants, key, defaultTraditionalVariant)

    /**
     * Uses the label of the entry whose key matches, else the label of the default entry, else an
     * empty string. For example, an unknown code with default "x" returns the label for "x".
     */
    private fun label(choices: List<Choice>, key: String, fallback: String): String =
        (choices.firstOrNull { it.key == key } ?: choices.firstOrNull { it.key == fallback })?.label.orEmpty()

    private fun choices(name: String): List<Choice> {
        // A missing array gives an empty list, but an entry without "key" or "label" throws a
        // JSONException.
        val array = json.optJSONArray(name) ?: return emptyList()
        return (0 until array.length()).map { index ->
            val o = array.getJSONObject(index)
            Choice(o.getString("key"), o.getString("label"))
        }
    }
}
