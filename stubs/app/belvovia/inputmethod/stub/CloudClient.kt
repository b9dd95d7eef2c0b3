/*
 * Keeps two settings parsed from JSON, each null unless it has an http or https base_url, a model
 * and an api_key. translate, predict and fillGlosses each make one chat call on a new thread; test
 * calls on the caller's. Translation and prediction bump a counter per request, so only the latest
 * reply is kept and cancelTranslation drops a pending one. Text holding a character in
 * U+3400..U+9FFF is translated to English, else to Chinese. Each gloss word is asked once and
 * matched to its reply line.
 */
package app.belvovia.inputmethod.stub

import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the core's cloud model client: it validates and keeps the settings, and asks an
 * OpenAI-style `POST {base_url}/chat/completions` for translations, continuations and glosses,
 * each on a thread of its own.
 */
class CloudClient {

    class Config(val baseUrl: String, val model: String, val key: String, val predict: Boolean)

    class Answer(val text: String?, val error: String?)

    @Volatile var config: Config? = null
        private set
    @Volatile var gloss: Config? = null
        private set

    /** Stores settings that can be used; null or unusable ones turn the cloud off. */
    fun set(json: String?): Boolean {
        config = parse(json)
        return config != null
    }

    fun setGloss(json: String?): Boolean {
        gloss = parse(json)
        return gloss != null
    }

    // ----- Translation: only the latest request may answer -----

    @Volatile private var translationId = 0
    @Volatile private var translation: String? = null

    fun translate(text: String): Boolean {
        val config = config ?: return false
        if (text.isBlank()) return false
        val id = ++translationId
        translation = null
        val target = if (text.any { it.code in 0x3400..0x9FFF }) "English" else "Chinese"
        thread(name = "belvovia-cloud-translate") {
            val answer = ask(config, "Translate the user's text into $target. Reply with the translation only.", text)
            if (id == translationId) translation = answer.text.orEmpty().trim()
        }
        return true
    }

    /** The translation once, then null; null while it is pending. */
    fun pollTranslation(): String? = translation?.also { translation = null }

    fun cancelTranslation() {
        translationId++
        translation = null
    }

    // ----- Continuations -----

    @Volatile private var predictionId = 0
    @Volatile var prediction: Pair<String, List<String>>? = null

    /** Asks for continuations of [before] + [preedit]; the answer is kept with the preedit it was for. */
    fun predict(preedit: String, context: String) {
        val config = config?.takeIf { it.predict } ?: return
        val id = ++predictionId
        thread(name = "belvovia-cloud-predict") {
            val answer = ask(config, "Continue the Chinese text. Reply with up to 3 short continuations, one per line.", context)
            val lines = answer.text.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }
            if (id == predictionId && lines.isNotEmpty()) prediction = preedit to lines
        }
    }

    // ----- Glosses -----

    val glosses = ConcurrentHashMap<String, String>()
    private val asked = ConcurrentHashMap.newKeySet<String>()

    fun fillGlosses(words: List<String>) {
        val config = gloss ?: return
        val wanted = words.filter { it.isNotEmpty() && asked.add(it) }
        if (wanted.isEmpty()) return
        thread(name = "belvovia-cloud-gloss") {
            val lines = ask(config, "Give a short English gloss for each line.", wanted.joinToString("\n")).text.orEmpty().lines()
            wanted.forEachIndexed { i, w -> lines.getOrNull(i)?.trim()?.takeIf { it.isNotEmpty() }?.let { glosses[w] = it } }
        }
    }

    companion object {
        private const val TIMEOUT_MS = 10_000

        fun parse(json: String?): Config? {
            val o = json?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
            val url = o.optString("base_url").trim().trimEnd('/')
            val scheme = runCatching { URI(url).scheme }.getOrNull()
            if (scheme != "http" && scheme != "https") return null
            val model = o.optString("model").trim()
            val key = o.optString("api_key").trim()
            if (model.isEmpty() || key.isEmpty()) return null
            return Config(url, model, key, o.optBoolean("predict"))
        }

        /** One chat request: the reply's text, or the HTTP error it met. */
        fun ask(config: Config, system: String, user: String): Answer = runCatching {
            val connection = URI("${config.baseUrl}/chat/completions").toURL().openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer ${config.key}")
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().put("model", config.model).put("stream", false).put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", system))
                .put(JSONObject().put("role", "user").put("content", user)))
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val reply = stream?.use { it.readBytes().decodeToString() }.orEmpty()
            if (code !in 200..299) {
                val message = runCatching { JSONObject(reply).getJSONObject("error").getString("message") }.getOrDefault(reply)
                return Answer(null, "HTTP $code: $message")
            }
            Answer(JSONObject(reply).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"), null)
        }.getOrElse { Answer(null, it.message ?: it.javaClass.simpleName) }

        /** `{"message": …}` for the settings page's Test. */
        fun test(json: String): String {
            val config = parse(json) ?: return JSONObject().put("message", "设置不完整").toString()
            val answer = ask(config, "Reply with OK.", "ping")
            val message = if (answer.error != null) "连接失败：${answer.error}" else "连接成功（${config.model}）：${answer.text}"
            return JSONObject().put("message", message).toString()
        }
    }
}
