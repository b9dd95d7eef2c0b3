package app.belvovia.inputmethod.stub

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the core's file stores under userDir: each call takes the lock, reads the file
 * afresh and writes it back atomically (a temporary file renamed over the old one).
 */
object Files {
    val LOCK = Any()

    fun read(file: File): String? = if (file.isFile) file.readText() else null

    fun write(file: File, text: String) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    fun array(file: File): JSONArray = read(file)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
    fun obj(file: File): JSONObject = read(file)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
}

/** The clipboard history, newest first, in `userDir/clipboard.json`; images sit in `clipboard-images/`. */
object ClipboardFile {
    const val NAME = "clipboard.json"
    const val IMAGES = "clipboard-images"

    fun handle(userDir: String, request: String, limit: Int): String = synchronized(Files.LOCK) {
        val file = File(userDir, NAME)
        val items = Files.array(file).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.toMutableList()
        val r = JSONObject(request)
        when (r.optString("op")) {
            "add" -> r.optString("text").takeIf { it.isNotEmpty() }?.let { items.add(0, JSONObject().put("text", it)) }
            "remove" -> r.optInt("index", -1).takeIf { it in items.indices }?.let { drop(items.removeAt(it)) }
            "clear" -> { items.forEach(::drop); items.clear() }
            "edit" -> {
                val from = r.optString("from")
                val index = r.optInt("index", -1).takeIf { it in items.indices && items[it].optString("text") == from }
                    ?: items.indexOfFirst { it.optString("text") == from }
                if (index >= 0) items[index] = JSONObject().put("text", r.optString("text"))
            }
        }
        save(file, items, limit)
    }

    fun addImage(userDir: String, bytes: ByteArray, extension: String, limit: Int): String = synchronized(Files.LOCK) {
        val dir = File(userDir, IMAGES).apply { mkdirs() }
        val image = File(dir, "${System.currentTimeMillis()}-${bytes.contentHashCode().toUInt()}.$extension")
        image.writeBytes(bytes)
        val file = File(userDir, NAME)
        val items = Files.array(file).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.toMutableList()
        items.add(0, JSONObject().put("text", "").put("image", image.absolutePath))
        save(file, items, limit)
    }

    /** Text received from another phone goes into the same history. */
    fun add(userDir: String, text: String, limit: Int) = handle(userDir, JSONObject().put("op", "add").put("text", text).toString(), limit)

    private fun save(file: File, items: MutableList<JSONObject>, limit: Int): String {
        while (items.size > limit.coerceAtLeast(1)) drop(items.removeAt(items.lastIndex))
        val json = JSONArray(items).toString()
        Files.write(file, json)
        return json
    }

    private fun drop(item: JSONObject) {
        item.optString("image").takeIf { it.isNotEmpty() }?.let { File(it).delete() }
    }
}

/** User phrases in `userDir/phrases.json`: ordered groups (the default first) and phrases with their codes. */
object PhraseFile {
    const val NAME = "phrases.json"
    const val DEFAULT_GROUP = "常用"
    const val MAX_CODE = 8

    fun rules(): String = JSONObject().put("default_group", DEFAULT_GROUP).put("max_code", MAX_CODE).toString()

    fun load(userDir: String): JSONObject {
        val root = Files.obj(File(userDir, NAME))
        if (!root.has("groups")) root.put("groups", JSONArray(listOf(DEFAULT_GROUP)))
        if (!root.has("phrases")) root.put("phrases", JSONArray())
        return root
    }

    fun handle(userDir: String, request: String): String = synchronized(Files.LOCK) {
        val root = load(userDir)
        val groups = root.getJSONArray("groups").let { a -> (0 until a.length()).map(a::getString) }.toMutableList()
        val phrases = root.getJSONArray("phrases").let { a -> (0 until a.length()).map(a::getJSONObject) }.toMutableList()
        val r = JSONObject(request)
        val index = r.optInt("index", -1)
        fun phrase(): JSONObject? {
            val text = r.optString("text")
            if (text.isBlank()) return null
            val group = r.optString("group").trim().ifEmpty { DEFAULT_GROUP }
            if (group !in groups) groups += group
            val code = r.optString("code").lowercase().filter { it in 'a'..'z' }.take(MAX_CODE)
            return JSONObject().put("text", text).put("group", group).put("code", code)
        }
        when (r.optString("op")) {
            "add" -> phrase()?.let { phrases += it }
            "update" -> if (index in phrases.indices) phrase()?.let { phrases[index] = it }
            "remove" -> if (index in phrases.indices) phrases.removeAt(index)
            "top" -> if (index in phrases.indices) phrases.add(0, phrases.removeAt(index))
        }
        val json = JSONObject().put("groups", JSONArray(groups)).put("phrases", JSONArray(phrases)).toString()
        if (r.optString("op") != "list") Files.write(File(userDir, NAME), json)
        json
    }

    /** (code, text) of every phrase that has a code, for the typing session. */
    fun codes(userDir: String): List<Pair<String, String>> = synchronized(Files.LOCK) {
        val a = load(userDir).getJSONArray("phrases")
        (0 until a.length()).map(a::getJSONObject).filter { it.optString("code").isNotEmpty() }.map { it.getString("code") to it.getString("text") }
    }
}
