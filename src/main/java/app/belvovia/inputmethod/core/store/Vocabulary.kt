package app.belvovia.inputmethod.core.store

import android.content.Context
import app.belvovia.inputmethod.core.BundledData
import app.belvovia.inputmethod.core.InputOptions
import app.belvovia.inputmethod.core.Native
import app.belvovia.inputmethod.settings.Settings
import java.io.File
import org.json.JSONObject

/**
 * One page of the learner's vocabulary, as the native engine reports it
 * for the current learning language and a [Query].
 */
class Vocabulary(
  /** The learning language; "off" is the disabled state. */
  val language: String,
  val seen: Long,
  val familiar: Long,
  val newThisWeek: Long,
  /** The level lists the engine offers. */
  val levels: List<String>,
  /** Words matching the query this page was scanned under. */
  val matched: Long,
  val words: List<VocabularyWord>,
) {

  /** Which words the page shows. */
  enum class Filter(val key: String) {
    /**
     * Each key is the string sent to the engine as "filter", so renaming one changes what the
     * engine receives.
     */
    ALL("all"),
    FRESH("fresh"),
    WEEK("week"),
    KNOWN("known"),
  }

  /**
   * What a page is scanned under.
   *
   * @param level empty by default.
   * @param search empty by default.
   */
  data class Query(
    val filter: Filter = Filter.ALL,
    val level: String = "",
    val search: String = "",
  )

  val off: Boolean get() = language == InputOptions.LEARNING_OFF

  companion object {

    /** Scan the vocabulary under [query], changing nothing. */
    fun load(context: Context, query: Query = Query()): Vocabulary =
      request(context, query, change = null)

    /** Mark [word] as known or not, and return the page as it is then. */
    fun setKnown(context: Context, query: Query, word: String, known: Boolean): Vocabulary =
      request(context, query, JSONObject().put("op", "known").put("word", word).put("known", known))

    /** Remove [word], and return the page as it is then. */
    fun remove(context: Context, query: Query, word: String): Vocabulary =
      request(context, query, JSONObject().put("op", "remove").put("word", word))

    /** Sends the query and optional change to the engine; an empty page if the engine call fails. */
    private fun request(context: Context, query: Query, change: JSONObject?): Vocabulary {
      // The language is read from settings on every request, so a page always reflects the current
      // setting.
      val language = Settings.learningLanguage(context)
      // The fallback page keeps the language, so `off` still holds when the engine call fails.
      val empty = Vocabulary(language, seen = 0, familiar = 0, newThisWeek = 0, levels = emptyList(), matched = 0, words = emptyList())
      val request = JSONObject()
        .put("language", language)
        .put("filter", query.filter.key)
        .put("level", query.level)
        .put("search", query.search)
        .put("change", change ?: JSONObject.NULL)
      val bundled = BundledData.dir(context)
      val user = File(context.filesDir, "user")
      // Only the engine call is caught; a null reply also gives the empty page. A reply missing
      // any key below throws JSONException to the caller instead.
      val json = runCatching {
        Native.vocabulary(bundled.path, user.path, request.toString())
      }.getOrNull() ?: return empty
      val reply = JSONObject(json)
      val wordArray = reply.getJSONArray("words")
      val levelArray = reply.getJSONArray("levels")
      // Counts come from the whole query, while `words` holds only this page, so `matched` can
      // exceed `words.size`.
      return Vocabulary(
        language,
        seen = reply.getLong("seen"),
        familiar = reply.getLong("familiar"),
        newThisWeek = reply.getLong("new_this_week"),
        levels = (0 until levelArray.length()).map { levelArray.getString(it) },
        matched = reply.getLong("matched"),
        words = (0 until wordArray.length()).map { VocabularyWord.of(wordArray.getJSONObject(it)) },
      )
    }
  }
}
