/*
 * Loads the phrase rules from the core once. If the call fails or a key is missing, the values are
 * an empty string and 0.
 */
package app.belvovia.inputmethod.core.store

import app.belvovia.inputmethod.core.Native
import org.json.JSONObject

object PhraseRules {
    private val json: JSONObject by lazy {
        runCatching { Native.phraseRules() }.getOrNull()?.let(::JSONObject) ?: JSONObject()
    }

    val defaultGroup: String by lazy { json.optString("default_group") }
    val maxCode: Int by lazy { json.optInt("max_code") }
}
