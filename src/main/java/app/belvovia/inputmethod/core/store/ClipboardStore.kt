/*
 * Sends clipboard and quick-phrase operations to the native core as JSON requests keyed by "op".
 * Each call returns the whole updated list from the core's reply. Every call passes the user
 * directory, which is created on demand. Clipboard calls also pass the limit straight to the core.
 * A failed native call becomes an empty clip list or a page holding only the default group, so
 * callers cannot tell a failure from an empty store.
 */
package app.belvovia.inputmethod.core.store

import android.content.Context
import app.belvovia.inputmethod.core.Native
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ClipboardStore {
    /**
     * The directory is created before each native call; an existing directory is left as is and
     * the mkdirs result is ignored.
     */
    fun userDir(context: Context): String {
        val dir = File(context.filesDir, "user")
        dir.mkdirs()
        return dir.path
    }

    fun list(context: Context, limit: Int): List<ClipItem> =
        clipboard(context, JSONObject().put("op", "list"), limit)

    fun add(context: Context, text: String, limit: Int): List<ClipItem> =
        clipboard(context, JSONObject().put("op", "add").put("text", text), limit)

    fun addImage(context: Context, bytes: ByteArray, extension: String, limit: Int): List<ClipItem> =
        parseClips(runCatching {
            Native.clipboardAddImage(userDir(context), bytes, extension, limit)
        }.getOrNull())

    fun remove(context: Context, index: Int, limit: Int): List<ClipItem> =
        clipboard(context, JSONObject().put("op", "remove").put("index", index), limit)

    /**
     * The previous text travels with the index, so the core receives both the old and the new
     * text.
     */
    fun edit(context: Context, index: Int, from: String, text: String, limit: Int): List<ClipItem> =
        clipboard(
            context,
            JSONObject().put("op", "edit").put("index", index).put("from", from).put("text", text),
            limit,
        )

    fun clear(context: Context, limit: Int): List<ClipItem> =
        clipboard(context, JSONObject().put("op", "clear"), limit)

    /**
     * Clip operations other than images share this path: the request is serialized, and any native
     * exception becomes a null reply that parses to an empty list.
     */
    private fun clipboard(context: Context, request: JSONObject, limit: Int): List<ClipItem> =
        parseClips(runCatching {
            Native.clipboard(userDir(context), request.toString(), limit)
        }.getOrNull())

    /**
     * A null reply gives an empty list, but malformed JSON still throws.
     */
    private fun parseClips(json: String?): List<ClipItem> {
        if (json == null) return emptyList()
        val array = JSONArray(json)
        return List(array.length()) { i ->
            val item = array.getJSONObject(i)
            // The isNull check is needed because optString turns a JSON null into the text "null".
            // For {"image": null} the result is null, and {"image": ""} also gives null.
            ClipItem(item.optString("text"), item.optString("image").takeIf { !item.isNull("image") && it.isNotEmpty() })
        }
    }

    fun phrases(context: Context): PhrasePage =
        phrases(context, JSONObject().put("op", "list"))

    fun addPhrase(context: Context, text: String, group: String, code: String): PhrasePage =
        phrases(context, JSONObject().put("op", "add").put("text", text).put("group", group).put("code", code))

    fun updatePhrase(context: Context, index: Int, text: String, group: String, code: String): PhrasePage =
        phrases(context, JSONObject().put("op", "update").put("index", index).put("text", text).put("group", group).put("code", code))

    fun removePhrase(context: Context, index: Int): PhrasePage =
        phrases(context, JSONObject().put("op", "remove").put("index", index))

    fun phraseToTop(context: Context, index: Int): PhrasePage =
        phrases(context, JSONObject().put("op", "top").put("index", index))

    /**
     * The reply holds "groups" and "phrases" arrays. When the native call fails, the fallback page
     * holds only the default group.
     */
    private fun phrases(context: Context, request: JSONObject): PhrasePage {
        val json = runCatching { Native.phrases(userDir(context), request.toString()) }.getOrNull()
            ?: return PhrasePage(listOf(PhraseRules.defaultGroup), emptyList())
        val root = JSONObject(json)
        val groupArray = root.getJSONArray("groups")
        val phraseArray = root.getJSONArray("phrases")
        val groups = List(groupArray.length()) { groupArray.getString(it) }
        val phrases = List(phraseArray.length()) { i ->
            val item = phraseArray.getJSONObject(i)
            // The index is the phrase's position in this reply, which later update, remove and top
            // requests send back. A missing code becomes an empty string.
            PhraseItem(i, item.getString("text"), item.getString("group"), item.optString("code"))
        }
        return PhrasePage(groups, phrases)
    }
}
