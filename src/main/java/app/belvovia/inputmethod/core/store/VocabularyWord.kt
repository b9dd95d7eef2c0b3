/*
 * Vocabulary.request turns each element of the engine's "words" array into one row through of.
 */
package app.belvovia.inputmethod.core.store

import org.json.JSONObject

/** One row of the vocabulary page, as the engine reports it. */
class VocabularyWord(
  val word: String,
  val source: String,
  val example: String,
  val seen: Int,
  val committed: Int,
  val used: Int,
  val last: String,
  val known: Boolean,
  val fresh: Boolean,
  val level: String,
) {
  companion object {
    /**
     * Getters throw JSONException on a missing or mistyped key; request catches only the native
     * call, so one bad row fails the whole page.
     */
    fun of(json: JSONObject): VocabularyWord = VocabularyWord(
      json.getString("word"),
      json.getString("source"),
      json.getString("example"),
      json.getInt("seen"),
      json.getInt("committed"),
      json.getInt("used"),
      json.getString("last"),
      json.getBoolean("known"),
      json.getBoolean("fresh"),
      json.getString("level"),
    )
  }
}
