/*
 * Turns the native engine's JSON text into an immutable Frame holding candidates and their senses.
 * parse reads the top-level fields, then maps each candidate object and each nested sense object
 * through two private helpers. Keys read with getString or getJSONArray must be present, or a
 * JSONException is thrown; opt-style reads fall back to 0 or false when absent.
 */
package app.belvovia.inputmethod.core.frame

import org.json.JSONArray
import org.json.JSONObject

/** One engine frame, parsed from the native JSON. */
data class Frame(
    val commit: String,
    val replace: Int,
    val preedit: String,
    val notice: String,
    val pinyinChoices: List<String>,
    val candidates: List<Candidate>,
    val expression: Boolean,
    val singleChars: Boolean = false,
) {
    companion object {
        /**
         * The shared result for null input; singleChars keeps its default of false.
         */
        val EMPTY = Frame("", 0, "", "", emptyList(), emptyList(), false)

        /**
         * A null input yields EMPTY, but an empty or malformed string still throws from the
         * JSONObject constructor.
         */
        fun parse(json: String?): Frame {
            if (json == null) return EMPTY
            val root = JSONObject(json)
            return Frame(
                commit = root.getString("commit"),
                replace = root.optInt("replace"),
                preedit = root.getString("preedit"),
                notice = root.getString("notice"),
                pinyinChoices = root.getJSONArray("pinyin_choices").let { arr ->
                    List(arr.length()) { arr.getString(it) }
                },
                candidates = root.getJSONArray("candidates").objects().map { entry ->
                    Candidate(
                        text = entry.getString("text"),
                        senses = entry.getJSONArray("senses").objects().map { sense ->
                            Sense(
                                pos = sense.optStringOrNull("pos"),
                                text = sense.getString("text"),
                                reading = sense.optStringOrNull("reading"),
                                fresh = sense.optBoolean("fresh"),
                            )
                        },
                        forgettable = entry.optBoolean("forgettable"),
                        cloud = entry.optBoolean("cloud"),
                        contact = entry.optBoolean("contact"),
                    )
                },
                expression = root.optBoolean("expression"),
                singleChars = root.optBoolean("single_chars"),
            )
        }

        /**
         * Every element must be an object, or getJSONObject throws.
         */
        private fun JSONArray.objects(): List<JSONObject> =
            List(length()) { getJSONObject(it) }

        /**
         * isNull is true for a missing key and for an explicit JSON null, so both give null.
         */
        private fun JSONObject.optStringOrNull(name: String): String? =
            if (isNull(name)) null else getString(name)
    }
}
