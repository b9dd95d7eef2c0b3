package app.belvovia.inputmethod.stub

import org.json.JSONObject

/**
 * Stand-in for the core's swipe decoder: the path becomes the letters of the keys it passes
 * nearest, and the word is the table word that starts and ends there, whose letters the path
 * passes in order, best fitting first.
 */
object Swipe {
    fun letters(input: String): String {
        val json = JSONObject(input)
        val keys = json.getJSONArray("keys").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val points = json.getJSONArray("points").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val out = StringBuilder()
        for (p in points) {
            val x = p.getDouble("x")
            val y = p.getDouble("y")
            val key = keys.minByOrNull { k -> sq(k.getDouble("x") - x) + sq(k.getDouble("y") - y) } ?: continue
            val letter = key.getString("letter").first()
            if (out.lastOrNull() != letter) out.append(letter)
        }
        return out.toString()
    }

    fun decode(input: String, words: Map<String, Int>): String {
        val path = letters(input)
        if (path.isEmpty()) return ""
        return words.entries.filter { (w, _) -> w.length > 1 && w.first() == path.first() && w.last() == path.last() && passes(path, w) }
            .maxWithOrNull(compareBy({ it.key.length }, { it.value }))?.key.orEmpty()
    }

    /** Whether the letters of [word] come along [path] in order (a doubled letter counts once). */
    private fun passes(path: String, word: String): Boolean {
        var i = 0
        for (c in word) {
            if (i > 0 && path[i - 1] == c) continue
            while (i < path.length && path[i] != c) i++
            if (i == path.length) return false
            i++
        }
        return true
    }

    private fun sq(v: Double) = v * v
}
