package app.belvovia.inputmethod.stub

import java.io.File

/**
 * Stand-in for the native core's dictionaries: the plain tables under the app's `assets/data/`,
 * read from the dataDir that `create` is given. One instance per folder, shared by all sessions.
 */
class Lexicon private constructor(dir: File) {

    class Entry(val word: String, val syllables: List<String>, val weight: Int, val gloss: String?)

    val syllables: Set<String> = rows(File(dir, "syllables.txt")).flatMap { it.split(' ') }.filter { it.isNotEmpty() }.toSet()

    val entries: List<Entry> = rows(File(dir, "pinyin.txt")).mapNotNull { line ->
        val cols = line.split('\t')
        if (cols.size < 3) null
        else Entry(cols[0], cols[1].split(' '), cols[2].trim().toIntOrNull() ?: 0, cols.getOrNull(3)?.takeIf { it.isNotBlank() })
    }

    /** Entries by their first syllable. */
    val byFirst: Map<String, List<Entry>> = entries.groupBy { it.syllables.first() }

    /** English words by frequency, Japanese (reading, written, weight) and wubi (code, word, weight). */
    val english: Map<String, Int> = rows(File(dir, "english.txt")).map { it.split('\t') }.filter { it.size >= 2 }
        .associate { it[0] to (it[1].trim().toIntOrNull() ?: 0) }
    val japanese: List<Triple<String, String, Int>> = triples(File(dir, "japanese.txt"))
    val wubi: List<Triple<String, String, Int>> = triples(File(dir, "wubi.txt"))

    /** Each word's extras as (kind, text), in table order; kinds are the option names `emoji`, `kaomoji`, `symbols`. */
    val extras: Map<String, List<Pair<String, String>>> = rows(File(dir, "extras.txt")).map { it.split('\t') }.filter { it.size >= 3 }
        .groupBy({ it[0] }, { it[1] to it[2] })

    /** Every word's syllables written together, for matching a swipe. */
    val spellings: Map<String, Int> = entries.groupBy { it.syllables.joinToString("") }.mapValues { e -> e.value.maxOf { it.weight } }

    companion object {
        private val loaded = HashMap<String, Lexicon>()

        fun of(dataDir: String): Lexicon = synchronized(loaded) { loaded.getOrPut(dataDir) { Lexicon(File(dataDir)) } }

        private fun triples(file: File) = rows(file).map { it.split('\t') }.filter { it.size >= 3 }
            .map { Triple(it[0], it[1], it[2].trim().toIntOrNull() ?: 0) }

        /** The non-blank, non-comment lines of a table; a missing table is empty. */
        fun rows(file: File): List<String> =
            if (!file.isFile) emptyList()
            else file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }
    }
}
