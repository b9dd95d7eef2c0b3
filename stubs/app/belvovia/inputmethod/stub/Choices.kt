/*
 * Choices gives fixed options as JSON. Pieces.split walks text: CRLF, space runs, letter or digit
 * runs below U+2E80 and surrogate pairs stay whole; other text takes the longest lexicon word up
 * to six characters, or one.
 */
package app.belvovia.inputmethod.stub

import org.json.JSONArray
import org.json.JSONObject

/** Stand-in for the core's settings choices: fuzzy pairs, languages, variants, limits and counts. */
object Choices {
    private fun list(vararg pairs: Pair<String, String>) = JSONArray(pairs.map { JSONObject().put("key", it.first).put("label", it.second) })

    fun json(): String = JSONObject()
        .put("fuzzy", list("z=zh" to "z = zh", "c=ch" to "c = ch", "s=sh" to "s = sh", "n=l" to "n = l", "f=h" to "f = h", "r=l" to "r = l",
            "an=ang" to "an = ang", "en=eng" to "en = eng", "in=ing" to "in = ing", "ian=iang" to "ian = iang", "uan=uang" to "uan = uang"))
        .put("learning_languages", list("en" to "英语", "ja" to "日语", "off" to "关闭"))
        .put("default_learning_language", "en")
        .put("traditional_variants", list("standard" to "通用", "taiwan" to "台湾", "hongkong" to "香港"))
        .put("default_traditional_variant", "standard")
        .put("default_domains", JSONArray())
        .put("clipboard_limits", JSONArray(listOf(20, 50, 100, 200)))
        .put("default_clipboard_limit", 50)
        .put("extra_counts", JSONArray(listOf(0, 1, 3, 5)))
        .put("default_emoji", 3).put("default_kaomoji", 1).put("default_symbols", 1)
        .toString()
}

/** Stand-in for the core's text splitter: table words, CJK characters, letter or digit runs, spaces, newlines, marks. */
object Pieces {
    fun split(text: String, lexicon: Lexicon): List<String> {
        val words = lexicon.entries.map { it.word }.toSet()
        val out = ArrayList<String>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val len = when {
                c == '\r' && text.getOrNull(i + 1) == '\n' -> 2
                c == '\n' || c == '\r' -> 1
                c.isWhitespace() -> run { var j = i; while (j < text.length && text[j].isWhitespace() && text[j] != '\n' && text[j] != '\r') j++; j - i }
                c.isLetterOrDigit() && c.code < 0x2E80 -> run { var j = i; while (j < text.length && text[j].isLetterOrDigit() && text[j].code < 0x2E80) j++; j - i }
                Character.isSurrogate(c) -> 2
                else -> (minOf(6, text.length - i) downTo 1).first { it == 1 || text.substring(i, i + it) in words }
            }
            out += text.substring(i, i + len)
            i += len
        }
        return out
    }
}
