package app.belvovia.inputmethod.stub

import java.io.File

/**
 * Stand-in for the core's learned habits: how often each word was picked, kept in
 * `userDir/learned.tsv` (word, tab, count) and written atomically.
 */
class Learning(userDir: String) {
    private val file = File(userDir, FILE)
    private val counts = HashMap<String, Int>()

    init {
        Lexicon.rows(file).forEach { line ->
            val cols = line.split('\t')
            cols.getOrNull(1)?.toIntOrNull()?.let { counts[cols[0]] = it }
        }
    }

    fun count(word: String): Int = counts[word] ?: 0

    fun learn(word: String) {
        counts[word] = count(word) + 1
    }

    fun forget(word: String) {
        counts.remove(word)
    }

    fun save() = synchronized(LOCK) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(counts.entries.joinToString("") { "${it.key}\t${it.value}\n" })
        tmp.renameTo(file)
    }

    companion object {
        const val FILE = "learned.tsv"
        private val LOCK = Any()
    }
}
