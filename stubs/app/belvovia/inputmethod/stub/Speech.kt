package app.belvovia.inputmethod.stub

import kotlin.math.PI
import kotlin.math.cos
import org.json.JSONObject

/**
 * Stand-in for the cloud speech service that the core streams audio to: it recognises touch-tone
 * (DTMF) key tones in the 16 kHz samples it is fed (Goertzel filters on the eight tone
 * frequencies) and hears each tone held for 40 ms or more as its key, 0-9, * or #.
 */
class Speech {
    @Volatile var config: JSONObject? = null
        private set

    val available get() = config != null

    private val events = ArrayDeque<String>()
    private val block = ShortArray(BLOCK)
    private var filled = 0
    private var rate = RATE
    private var heard = StringBuilder()
    private var tone: Char? = null
    private var run = 0
    private var active = false

    fun set(json: String?) {
        config = json?.let { runCatching { JSONObject(it) }.getOrNull() }?.takeIf { ready(it) == null }
    }

    @Synchronized fun start(sampleRate: Int) {
        events.clear()
        heard = StringBuilder()
        filled = 0
        tone = null
        run = 0
        rate = sampleRate
        active = true
    }

    @Synchronized fun feed(samples: ShortArray) {
        if (!active) return
        for (s in samples) {
            block[filled++] = s
            if (filled == BLOCK) { hear(); filled = 0 }
        }
    }

    @Synchronized fun finish() {
        if (!active) return
        active = false
        events.addLast(event("final", heard.toString()))
    }

    @Synchronized fun cancel() {
        active = false
        events.clear()
    }

    @Synchronized fun poll(): String? = events.removeFirstOrNull()

    /** One 20 ms block: a key tone that lasts a second block counts once. */
    private fun hear() {
        val key = key(block, rate)
        if (key != null && key == tone) {
            run++
            if (run == HOLD_BLOCKS) {
                heard.append(key)
                events.addLast(event("partial", heard.toString()))
            }
        } else {
            tone = key
            run = 1
        }
    }

    private fun event(kind: String, text: String) = JSONObject().put("kind", kind).put("text", text).toString()

    companion object {
        const val RATE = 16_000
        private const val BLOCK = 320
        private const val HOLD_BLOCKS = 2
        private val ROWS = intArrayOf(697, 770, 852, 941)
        private val COLUMNS = intArrayOf(1209, 1336, 1477, 1633)
        private val KEYS = arrayOf("123A", "456B", "789C", "*0#D")

        /** Why [config] can't be used, or null when it can. */
        fun ready(config: JSONObject): String? = when {
            config.optString("provider") != "volcengine" -> "未知的语音服务"
            config.optString("api_key").isBlank() -> "没有密钥"
            config.optString("resource_id") !in listOf("volc.seedasr.sauc.duration", "volc.seedasr.sauc.concurrent") -> "资源不对"
            else -> null
        }

        fun test(json: String): String {
            val config = runCatching { JSONObject(json) }.getOrNull() ?: return JSONObject().put("message", "设置不完整").toString()
            val message = ready(config)?.let { "不可用：$it" } ?: "语音服务可用（${config.optString("resource_id")}）"
            return JSONObject().put("message", message).toString()
        }

        private fun power(samples: ShortArray, frequency: Int, rate: Int): Double {
            val coeff = 2 * cos(2 * PI * frequency / rate)
            var s1 = 0.0
            var s2 = 0.0
            for (x in samples) {
                val s = x + coeff * s1 - s2
                s2 = s1
                s1 = s
            }
            return s1 * s1 + s2 * s2 - coeff * s1 * s2
        }

        /** The key whose row and column tones both stand out in [samples], or null. */
        fun key(samples: ShortArray, rate: Int): Char? {
            val energy = samples.sumOf { it.toDouble() * it }
            if (energy / samples.size < 300.0 * 300.0) return null
            val rows = ROWS.map { power(samples, it, rate) }
            val columns = COLUMNS.map { power(samples, it, rate) }
            val row = rows.indices.maxBy { rows[it] }
            val column = columns.indices.maxBy { columns[it] }
            // A pure tone of energy E gives a power of about E·N/2; each of the two tones has half.
            val floor = energy * samples.size / 8
            if (rows[row] < floor || columns[column] < floor) return null
            return KEYS[row][column]
        }
    }
}
