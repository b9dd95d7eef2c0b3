package app.belvovia.inputmethod.stub

import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the core's usage statistics: hanzi and English words committed per day and per
 * hour, in `userDir/stats.json`, written by the typing session on each commit.
 */
object Stats {
    const val NAME = "stats.json"
    private const val DAYS = 30

    fun record(userDir: String, text: String) = synchronized(Files.LOCK) {
        val hanzi = hanzi(text)
        val english = Regex("[A-Za-z]+").findAll(text).count().toLong()
        if (hanzi == 0L && english == 0L) return
        val file = File(userDir, NAME)
        val root = Files.obj(file)
        val now = LocalDateTime.now()
        day(root, now.toLocalDate().toString()).add("hanzi", hanzi).add("english", english)
        val hours = root.optJSONObject("hours") ?: JSONObject().also { root.put("hours", it) }
        hours.add("${now.toLocalDate()} ${now.hour}", hanzi)
        Files.write(file, root.toString())
    }

    private fun hanzi(text: String) = text.count { it.code in 0x3400..0x9FFF }.toLong()

    /** The counters of [date] in [root], made when missing. */
    private fun day(root: JSONObject, date: String): JSONObject {
        val days = root.optJSONObject("days") ?: JSONObject().also { root.put("days", it) }
        return days.optJSONObject(date) ?: JSONObject().also { days.put(date, it) }
    }

    private fun JSONObject.add(key: String, n: Long): JSONObject = put(key, optLong(key) + n)

    /**
     * A composition that ended in [text]: its [keys], whether only first candidates were taken, whether
     * it had no backspace, and the [ms] from its first key. Counted per day beside the day's totals.
     */
    fun quality(userDir: String, text: String, keys: Int, first: Boolean, clean: Boolean, ms: Long) = synchronized(Files.LOCK) {
        val hanzi = hanzi(text)
        if (hanzi == 0L) return
        val file = File(userDir, NAME)
        val root = Files.obj(file)
        day(root, LocalDate.now().toString()).add("compositions", 1).add("composed", hanzi).add("keys", keys.toLong()).add("ms", ms)
            .add("first", if (first) 1 else 0).add("clean", if (clean) 1 else 0)
        Files.write(file, root.toString())
    }

    /** Sums [field] over the days from [from] on (all days when null). */
    private fun total(days: JSONObject, field: String, from: LocalDate? = null): Long = days.keys().asSequence()
        .filter { from == null || !LocalDate.parse(it).isBefore(from) }.sumOf { days.getJSONObject(it).optLong(field) }

    /** Hanzi per minute of composing from [from] on; null with no composing time. */
    private fun speed(days: JSONObject, from: LocalDate?): Any {
        val ms = total(days, "ms", from)
        return if (ms <= 0) JSONObject.NULL else total(days, "composed", from) * 60_000.0 / ms
    }

    /** [field] per [per] over all days; null when there is nothing to divide by. */
    private fun rate(days: JSONObject, field: String, per: String): Any {
        val whole = total(days, per)
        return if (whole <= 0) JSONObject.NULL else total(days, field).toDouble() / whole
    }

    private fun days(userDir: String): JSONObject = Files.obj(File(userDir, NAME)).optJSONObject("days") ?: JSONObject()

    private fun sum(days: JSONObject, from: LocalDate?): JSONObject =
        JSONObject().put("hanzi", total(days, "hanzi", from)).put("english", total(days, "english", from))

    fun usage(userDir: String): String = synchronized(Files.LOCK) {
        val days = days(userDir)
        val today = LocalDate.now()
        JSONObject().put("today", sum(days, today)).put("recent", sum(days, today.minusDays(6)))
            .put("total", sum(days, null)).put("days", days.length()).toString()
    }

    fun detail(dataDir: String, userDir: String, language: String): String = synchronized(Files.LOCK) {
        val days = days(userDir)
        val now = LocalDateTime.now()
        val today = now.toLocalDate()
        val hours = Files.obj(File(userDir, NAME)).optJSONObject("hours") ?: JSONObject()
        val hourly = (0 until 24).map { i ->
            val at = now.minusHours((23 - i).toLong())
            hours.optLong("${at.toLocalDate()} ${at.hour}")
        }
        val daily = (DAYS - 1 downTo 0).map { back ->
            val date = today.minusDays(back.toLong()).toString()
            JSONObject().put("date", date).put("hanzi", days.optJSONObject(date)?.optLong("hanzi") ?: 0L)
        }
        val active = days.keys().asSequence().filter { days.getJSONObject(it).optLong("hanzi") > 0 }.toList()
        val best = active.maxByOrNull { days.getJSONObject(it).optLong("hanzi") }
        val total = sum(days, null).getLong("hanzi")
        JSONObject().put("today", sum(days, today)).put("recent", sum(days, today.minusDays(6)))
            .put("month", sum(days, today.minusDays((DAYS - 1).toLong()))).put("total", sum(days, null))
            .put("hours", JSONArray(hourly)).put("hour", now.hour).put("days", JSONArray(daily))
            .put("best_day", best?.let { JSONObject().put("date", it).put("hanzi", days.getJSONObject(it).optLong("hanzi")) } ?: JSONObject.NULL)
            .put("active_days", active.size.toLong()).put("average", if (active.isEmpty()) 0L else total / active.size)
            .put("today_speed", speed(days, today)).put("average_speed", speed(days, null))
            .put("first_choice_rate", rate(days, "first", "compositions")).put("clean_rate", rate(days, "clean", "compositions"))
            .put("keys_per_hanzi", rate(days, "keys", "composed"))
            .put("vocabulary", if (language == "off") JSONObject.NULL else VocabularyFile.summary(dataDir, userDir, language))
            .toString()
    }
}

/**
 * Stand-in for the core's vocabulary: the foreign words met while typing, per learning language,
 * in `userDir/vocabulary-<language>.json`. Levels come from `dataDir/levels-<language>.txt`.
 */
object VocabularyFile {
    private const val PAGE = 200
    private const val FAMILIAR = 5
    private const val FRESH = 2

    fun file(userDir: String, language: String) = File(userDir, "vocabulary-$language.json")

    /** [kind] is "seen", "committed" or "used". */
    fun note(userDir: String, language: String, word: String, source: String, kind: String) = synchronized(Files.LOCK) {
        val file = file(userDir, language)
        val root = Files.obj(file)
        val entry = root.optJSONObject(word) ?: JSONObject().put("source", source).put("first", LocalDate.now().toString())
            .put("seen", 0).put("committed", 0).put("used", 0).put("known", false)
        entry.put(kind, entry.optInt(kind) + 1).put("last", LocalDate.now().toString())
        if (entry.optString("source").isEmpty()) entry.put("source", source)
        root.put(word, entry)
        Files.write(file, root.toString())
    }

    private fun levels(dataDir: String, language: String): Map<String, String> =
        Lexicon.rows(File(dataDir, "levels-$language.txt")).map { it.split('\t') }.filter { it.size >= 2 }.associate { it[1] to it[0] }

    private fun words(userDir: String, language: String): List<Pair<String, JSONObject>> {
        val root = Files.obj(file(userDir, language))
        return root.keys().asSequence().map { it to root.getJSONObject(it) }.sortedByDescending { it.second.optString("last") }.toList()
    }

    private fun fresh(e: JSONObject) = !e.optBoolean("known") && e.optInt("seen") + e.optInt("committed") + e.optInt("used") <= FRESH
    private fun week(e: JSONObject) = !LocalDate.parse(e.optString("first", LocalDate.now().toString())).isBefore(LocalDate.now().minusDays(6))
    private fun familiar(e: JSONObject) = e.optInt("seen") >= FAMILIAR

    fun handle(dataDir: String, userDir: String, request: String): String = synchronized(Files.LOCK) {
        val r = JSONObject(request)
        val language = r.optString("language")
        if (language == "off") {
            return JSONObject().put("seen", 0).put("familiar", 0).put("new_this_week", 0).put("levels", JSONArray())
                .put("matched", 0).put("words", JSONArray()).toString()
        }
        r.optJSONObject("change")?.let { change ->
            val file = file(userDir, language)
            val root = Files.obj(file)
            val word = change.optString("word")
            if (root.has(word)) {
                if (change.optString("op") == "remove") root.remove(word)
                else root.getJSONObject(word).put("known", change.optBoolean("known"))
                Files.write(file, root.toString())
            }
        }
        val levels = levels(dataDir, language)
        val all = words(userDir, language)
        val filter = r.optString("filter")
        val level = r.optString("level")
        val search = r.optString("search").lowercase()
        val matched = all.filter { (word, e) ->
            when (filter) {
                "fresh" -> fresh(e)
                "week" -> week(e)
                "known" -> e.optBoolean("known")
                else -> true
            } && (level.isEmpty() || levels[word] == level) &&
                (search.isEmpty() || search in word.lowercase() || search in e.optString("source").lowercase())
        }
        JSONObject().put("seen", all.size.toLong()).put("familiar", all.count { familiar(it.second) }.toLong())
            .put("new_this_week", all.count { week(it.second) }.toLong()).put("levels", JSONArray(levels.values.distinct()))
            .put("matched", matched.size.toLong())
            .put("words", JSONArray(matched.take(PAGE).map { (word, e) ->
                JSONObject().put("word", word).put("source", e.optString("source")).put("example", "")
                    .put("seen", e.optInt("seen")).put("committed", e.optInt("committed")).put("used", e.optInt("used"))
                    .put("last", e.optString("last")).put("known", e.optBoolean("known")).put("fresh", fresh(e))
                    .put("level", levels[word].orEmpty())
            })).toString()
    }

    fun summary(dataDir: String, userDir: String, language: String): JSONObject {
        val all = words(userDir, language)
        val levels = levels(dataDir, language)
        return JSONObject().put("language", language).put("seen", all.size.toLong())
            .put("familiar", all.count { familiar(it.second) }.toLong())
            .put("committed", all.sumOf { it.second.optInt("committed") }.toLong())
            .put("used", all.sumOf { it.second.optInt("used") }.toLong())
            .put("new_this_week", all.count { week(it.second) }.toLong())
            .put("levels", JSONArray(levels.values.distinct().map { name ->
                val inLevel = all.filter { levels[it.first] == name }
                JSONObject().put("name", name).put("total", levels.count { it.value == name }.toLong()).put("seen", inLevel.size.toLong())
                    .put("familiar", inLevel.count { familiar(it.second) }.toLong())
                    .put("committed", inLevel.count { it.second.optInt("committed") > 0 }.toLong())
            }))
    }
}

/** What was learned on this phone: the files export zips and clearing deletes. */
object LearnedFiles {
    private fun habits(userDir: String) = listOf(File(userDir, Learning.FILE), File(userDir, Stats.NAME))
    private fun vocabulary(userDir: String) = File(userDir).listFiles { f -> f.name.startsWith("vocabulary-") && f.name.endsWith(".json") }.orEmpty().toList()

    fun list(userDir: String): String = JSONArray((habits(userDir) + vocabulary(userDir)).filter { it.isFile }.map {
        JSONObject().put("name", it.name).put("path", it.absolutePath)
    }).toString()

    fun clear(userDir: String, habits: Boolean, vocabulary: Boolean): Int = synchronized(Files.LOCK) {
        val files = (if (habits) habits(userDir) else emptyList()) + (if (vocabulary) vocabulary(userDir) else emptyList())
        val existing = files.filter { it.isFile }
        if (existing.any { !it.delete() }) -1 else existing.size
    }
}

/**
 * Stand-in for the core's dictionaries: domain lists `dataDir/domain-<id>.tsv` (first line
 * `# name: …`), and imported word files copied to `userDir/dictionaries/` with an index.
 */
object Dictionaries {
    private const val INDEX = "index.json"

    class Source(val id: String, val name: String, val words: List<Lexicon.Entry>)

    private fun parse(file: File): List<Lexicon.Entry> = Lexicon.rows(file).mapNotNull { line ->
        val cols = line.split('\t')
        val syllables = cols.getOrNull(1)?.trim()?.split(Regex("[ ']+"))?.filter { it.isNotEmpty() }.orEmpty()
        if (cols[0].isBlank() || syllables.isEmpty() || syllables.any { s -> s.any { it !in 'a'..'z' } }) null
        else Lexicon.Entry(cols[0].trim(), syllables, cols.getOrNull(2)?.trim()?.toIntOrNull() ?: 500, null)
    }

    fun domains(dataDir: String): List<Source> =
        File(dataDir).listFiles { f -> f.name.startsWith("domain-") && f.name.endsWith(".tsv") }.orEmpty().sortedBy { it.name }.map { f ->
            val name = f.useLines { lines -> lines.firstOrNull()?.removePrefix("#")?.trim()?.removePrefix("name:")?.trim() }
            Source(f.nameWithoutExtension.removePrefix("domain-"), name ?: f.nameWithoutExtension, parse(f))
        }

    private fun dir(userDir: String) = File(userDir, "dictionaries")

    fun imported(userDir: String): List<Source> {
        val index = Files.array(File(dir(userDir), INDEX))
        return (0 until index.length()).map(index::getJSONObject).map { e ->
            Source(e.getString("id"), e.getString("name"), parse(File(dir(userDir), e.getString("id") + ".tsv")))
        }
    }

    fun handle(dataDir: String, userDir: String, request: String): String = synchronized(Files.LOCK) {
        val r = runCatching { JSONObject(request) }.getOrDefault(JSONObject())
        var message = ""
        val indexFile = File(dir(userDir), INDEX)
        val index = Files.array(indexFile)
        r.optString("remove").takeIf { it.isNotEmpty() }?.let { id ->
            val at = (0 until index.length()).firstOrNull { index.getJSONObject(it).getString("id") == id }
            if (at != null) {
                val name = index.getJSONObject(at).getString("name")
                index.remove(at)
                File(dir(userDir), "$id.tsv").delete()
                Files.write(indexFile, index.toString())
                message = "已删除「$name」"
            }
        }
        r.optString("import").takeIf { it.isNotEmpty() }?.let { path ->
            val source = File(path)
            val words = runCatching { parse(source) }.getOrDefault(emptyList())
            if (words.isEmpty()) {
                message = ""
            } else {
                val id = "user-" + System.currentTimeMillis() + "-" + source.name.hashCode().toUInt()
                Files.write(File(dir(userDir), "$id.tsv"), source.readText())
                index.put(JSONObject().put("id", id).put("name", source.nameWithoutExtension).put("entries", words.size))
                Files.write(indexFile, index.toString())
                message = "已导入「${source.nameWithoutExtension}」${words.size} 条"
            }
        }
        fun list(sources: List<Source>) = JSONArray(sources.map { JSONObject().put("id", it.id).put("name", it.name).put("entries", it.words.size) })
        JSONObject().put("domains", list(domains(dataDir))).put("imported", list(imported(userDir))).put("message", message).toString()
    }
}

/** Stand-in for the core's log: one line a call in `logDir/belvovia-<date>.log`, debug lines only when verbose. */
object Logs {
    private var dir: File? = null
    @Volatile private var verbose = false
    private const val LIMIT = 1_000_000L
    private const val KEEP = 3
    private val LEVELS = listOf("E", "W", "I", "D")

    fun init(logDir: String) = synchronized(this) {
        dir = File(logDir).apply { mkdirs() }
    }

    fun verbose(on: Boolean) { verbose = on }

    fun log(level: Int, message: String) = synchronized(this) {
        val dir = dir ?: return
        if (level >= 3 && !verbose) return
        var file = File(dir, "belvovia-${LocalDate.now()}.log")
        if (file.length() > LIMIT) file.renameTo(File(dir, "belvovia-${LocalDate.now()}-${System.currentTimeMillis()}.log"))
        file = File(dir, "belvovia-${LocalDate.now()}.log")
        file.appendText("${LocalDateTime.now()} ${LEVELS.getOrElse(level) { "V" }} $message\n")
        dir.listFiles { f -> f.name.startsWith("belvovia-") }.orEmpty().sortedByDescending { it.name }.drop(KEEP).forEach { it.delete() }
    }
}

/** Stand-in for the core's code detector: whether a clip reads as code, and its highlighted spans. */
object Code {
    private val KEYWORDS = setOf("fun", "def", "class", "import", "return", "const", "let", "var", "val", "if", "else", "for", "while",
        "function", "public", "private", "static", "void", "int", "new", "package", "#include", "struct", "true", "false", "null")
    private val TOKEN = Regex("""//[^\n]*|#(?!include)[^\n]*|/\*[\s\S]*?\*/|"(?:\\.|[^"\\\n])*"|'(?:\\.|[^'\\\n])*'|\b\d+(?:\.\d+)?\b|#include|\b[A-Za-z_]\w*\b""")

    fun view(text: String): String {
        val lines = text.lines()
        val codeLike = lines.count { l -> l.trimEnd().endsWith(";") || l.trimEnd().endsWith("{") || l.trim() == "}" || l.startsWith("    ") }
        val keyword = Regex("""\b[A-Za-z_]\w*\b|#include""").findAll(text).any { it.value in KEYWORDS && it.value !in setOf("if", "else", "for", "while", "true", "false", "null", "new", "int", "void") }
        val code = codeLike >= 2 || keyword && text.any { it in "(){};=" }
        val spans = JSONArray()
        if (code) {
            TOKEN.findAll(text).forEach { m ->
                val kind = when {
                    m.value.startsWith("//") || m.value.startsWith("/*") || m.value.startsWith("#") && m.value != "#include" -> "comment"
                    m.value.startsWith("\"") || m.value.startsWith("'") -> "string"
                    m.value.first().isDigit() -> "number"
                    m.value in KEYWORDS -> "keyword"
                    else -> null
                }
                if (kind != null) spans.put(JSONArray(listOf(m.range.first, m.range.last + 1, kind)))
            }
        }
        return JSONObject().put("code", code).put("spans", spans).toString()
    }
}
