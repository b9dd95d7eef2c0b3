package app.belvovia.inputmethod.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the cloud chat model that the app's cloud settings point at: an OpenAI-style
 * server on 127.0.0.1. `POST /chat/completions` checks the Bearer key and the model, then
 * answers from a small zh↔en word table (translation, glosses) or from the given text
 * (continuations); `GET /models` lists the model. Start it with [start]; its base URL is [baseUrl].
 */
class ModelServer(private val key: String, private val model: String, port: Int = 0) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        // Any method on this path, or on a path under it, gets this list, and each entry has only
        // an id, unlike OpenAI's GET /v1/models, whose entries also give object, created and
        // owned_by.
        server.createContext("/models") { ex -> reply(ex, 200, JSONObject().put("data", JSONArray().put(JSONObject().put("id", model)))) }
        server.createContext("/chat/completions") { ex -> complete(ex) }
    }

    fun start(): ModelServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun complete(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") return error(ex, 401, "invalid api key")
        val body = runCatching { JSONObject(ex.requestBody.readBytes().decodeToString()) }.getOrNull()
            ?: return error(ex, 400, "invalid request body")
        if (body.optString("model") != model) return error(ex, 404, "model ${body.optString("model")} not found")
        val messages = body.optJSONArray("messages") ?: JSONArray()
        val system = (0 until messages.length()).map(messages::getJSONObject).firstOrNull { it.optString("role") == "system" }?.optString("content").orEmpty()
        val user = (0 until messages.length()).map(messages::getJSONObject).lastOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
        val answer = when {
            "into English" in system -> translate(user, ZH_EN)
            "into Chinese" in system -> translate(user, ZH_EN.entries.associate { (zh, en) -> en to zh })
            "gloss" in system -> user.lines().joinToString("\n") { ZH_EN[it.trim()] ?: "" }
            "Continue" in system -> continuations(user)
            else -> "OK"
        }
        // The reply has only model and choices, with no id, created, usage or finish_reason,
        // unlike an OpenAI chat completion.
        reply(ex, 200, JSONObject().put("model", model).put("choices", JSONArray().put(
            JSONObject().put("index", 0).put("message", JSONObject().put("role", "assistant").put("content", answer)))))
    }

    /** Longest table matches first; what the table lacks stays as it is. */
    private fun translate(text: String, table: Map<String, String>): String {
        val english = table.keys.any { k -> k.any { it in 'a'..'z' } }
        val words = if (english) text.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() } else null
        if (words != null) return words.joinToString("") { w -> table[w.trim('.', ',', '!', '?')] ?: w }
        val out = ArrayList<String>()
        var i = 0
        while (i < text.length) {
            val len = (minOf(4, text.length - i) downTo 1).firstOrNull { text.substring(i, i + it) in table }
            if (len == null) { if (!text[i].isWhitespace()) out += text[i].toString(); i++ } else { out += table.getValue(text.substring(i, i + len)); i += len }
        }
        return out.joinToString(" ")
    }

    /** Words that the table pairs with the end of the text, one per line. */
    private fun continuations(text: String): String {
        val last = ZH_EN.keys.filter { text.endsWith(it) }.maxByOrNull { it.length } ?: return ""
        return FOLLOWS[last].orEmpty().joinToString("\n")
    }

    private fun error(ex: HttpExchange, code: Int, message: String) = reply(ex, code, JSONObject().put("error", JSONObject().put("message", message)))

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val ZH_EN = mapOf("你好" to "hello", "世界" to "world", "我" to "I", "你" to "you", "爱" to "love", "今天" to "today",
            "天气" to "weather", "很" to "very", "好" to "good", "谢谢" to "thanks", "朋友" to "friend", "中国" to "China",
            "学习" to "study", "中文" to "Chinese", "明天" to "tomorrow", "见" to "see", "再见" to "goodbye", "手机" to "phone")
        private val FOLLOWS = mapOf("今天" to listOf("天气", "很好"), "你好" to listOf("朋友", "世界"), "我" to listOf("爱你", "们"),
            "学习" to listOf("中文"), "谢谢" to listOf("你"))
    }
}
