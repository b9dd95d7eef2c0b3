package app.belvovia.inputmethod.stub

import java.io.File

/**
 * Stand-in for the core's simplified→traditional conversion: `traditional.txt` maps a character
 * (or word) to its traditional form, with optional `variant=form` columns for regional variants.
 */
class Traditional private constructor(dir: File) {
    private val forms = HashMap<String, Map<String, String>>()

    init {
        Lexicon.rows(File(dir, "traditional.txt")).forEach { line ->
            val cols = line.split('\t')
            if (cols.size < 2) return@forEach
            val variants = HashMap<String, String>()
            variants[""] = cols[1]
            cols.drop(2).forEach { col -> col.split('=', limit = 2).takeIf { it.size == 2 }?.let { variants[it[0]] = it[1] } }
            forms[cols[0]] = variants
        }
    }

    /** Converts longest matches first, so a word's own form wins over its characters'. */
    fun convert(text: String, variant: String): String {
        if (forms.isEmpty()) return text
        val longest = forms.keys.maxOf { it.length }
        val out = StringBuilder()
        var i = 0
        while (i < text.length) {
            val len = (minOf(longest, text.length - i) downTo 1).firstOrNull { text.substring(i, i + it) in forms }
            if (len == null) { out.append(text[i]); i++; continue }
            val variants = forms.getValue(text.substring(i, i + len))
            out.append(variants[variant] ?: variants.getValue(""))
            i += len
        }
        return out.toString()
    }

    companion object {
        private val loaded = HashMap<String, Traditional>()
        fun of(dataDir: String): Traditional = synchronized(loaded) { loaded.getOrPut(dataDir) { Traditional(File(dataDir)) } }
    }
}
