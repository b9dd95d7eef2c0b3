package app.belvovia.inputmethod.core

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import app.belvovia.inputmethod.cloud.CloudConfig
import app.belvovia.inputmethod.core.frame.Frame
import app.belvovia.inputmethod.core.strip.StripImage
import app.belvovia.inputmethod.voice.VoiceConfig
import java.io.File
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Handle-holding wrapper around the native engine. */
class Engine(context: Context, private val onReady: () -> Unit) {

    private val app = context.applicationContext
    private val density = context.resources.displayMetrics.density

    private var handle = 0L
    /** Bumped on every load/unload; a late load result carries the generation it was
     *  issued under and is discarded if an unload moved past it (learning clear). */
    private var generation = 0
    private var closed = false

    /** True once `setCloud` has connected. */
    var cloudConnected = false
        private set
    private var cloudSignature = 0
    private var glossSignature = 0
    private var voiceSignature = 0
    private var appearance: Pair<String, Float>? = null

    private var stripBitmap: Bitmap? = null
    private var stripBuffer: ByteBuffer? = null

    val ready: Boolean get() = handle != 0L

    init {
        // Registered before the first load so that clearLearning can unload and reload this engine
        // too.
        live.add(this)
        load()
    }

    private fun load() {
        val main = Handler(Looper.getMainLooper())
        val gen = ++generation
        // Run the dictionary load off the main thread.
        thread(name = "belvovia-engine-load") {
            // Runs on the worker thread because making sure the bundled data exists may involve
            // file work.
            val data = BundledData.ensure(app).path
            val handle = Native.create(data, userDir(app).path)
            // The handle and the settings state are written only on the main thread. The worker
            // thread does only the loading itself.
            main.post {
                // A load that finished after close() or after a later load/unload began is stale,
                // so its native handle is destroyed here rather than leaked or installed.
                if (closed || gen != generation) {
                    Native.destroy(handle)
                    return@post
                }
                this.handle = handle
                // The new native handle holds none of the earlier settings, so the signatures go
                // back to 0 and the next setCloud/setGlossFill/setVoice call sends its settings
                // again instead of being skipped as unchanged.
                cloudSignature = 0; glossSignature = 0; voiceSignature = 0
                cloudConnected = false
                predicting = false
                // The appearance is re-sent because a reloaded handle starts without it.
                appearance?.let { (theme, scale) -> if (ready) Native.setAppearance(handle, theme, scale) }
                if (ready) onReady()
            }
        }
    }

    private fun unload() {
        // Bumping the generation makes any load still in flight discard its result in load().
        generation++
        if (ready) Native.destroy(handle)
        handle = 0L
    }

    fun push(codePoint: Int): Frame = Frame.parse(Native.push(handle, codePoint))
    fun backspace(): Frame = Frame.parse(Native.backspace(handle))
    fun swipe(input: String): Frame = Frame.parse(Native.swipe(handle, input))
    fun decodeSwipe(input: String): String = if (ready) Native.decodeSwipe(handle, input).orEmpty() else ""
    fun select(index: Int): Frame = Frame.parse(Native.select(handle, index))
    fun toggleSingleChars(): Frame = Frame.parse(Native.toggleSingleChars(handle))
    fun moveCaret(index: Int): Frame = Frame.parse(Native.moveCaret(handle, index))
    fun selectTranslation(index: Int, sense: Int): Frame = Frame.parse(Native.selectTranslation(handle, index, sense))
    fun forget(index: Int): Frame = Frame.parse(Native.forget(handle, index))
    fun commitRaw(): Frame = Frame.parse(Native.commitRaw(handle))
    fun clear(): Frame = Frame.parse(Native.clear(handle))
    fun cleared(text: String): Frame = Frame.parse(Native.cleared(handle, text))

    /** Whether the core currently has an offer. */
    fun hasOffer(): Boolean = ready && Native.hasOffer(handle)
    fun setNineKey(on: Boolean): Frame = Frame.parse(Native.setNineKey(handle, on))
    fun pin(alternative: String): Frame = Frame.parse(Native.pin(handle, alternative))
    fun setEnglishMode(on: Boolean): Frame = Frame.parse(Native.setEnglishMode(handle, on))
    fun setZhuyin(on: Boolean): Frame = Frame.parse(Native.setZhuyin(handle, on))

    fun setShuangpin(scheme: String, rawPreedit: Boolean): Frame =
        Frame.parse(Native.setShuangpin(handle, scheme, rawPreedit))
    fun setWubi(on: Boolean, mixed: Boolean): Frame =
        Frame.parse(Native.setWubi(handle, on, mixed))
    fun setOptions(options: InputOptions): Frame = Frame.parse(Native.setOptions(handle, options.toJson()))

    /** Returns the core's punctuation for [c], or [c] itself when there is none. */
    fun punctuate(c: Char): String = if (ready) Native.punctuate(handle, c) ?: c.toString() else c.toString()
    fun pairPunctuation(text: String, english: Boolean): String? = if (ready) Native.pairPunctuation(handle, text, english) else null
    fun pairBackspace(): String? = if (ready) Native.pairBackspace(handle) else null
    /** How the core splits text into pieces. */
    fun textPieces(text: String): List<String> {
        val json = if (ready) Native.textPieces(handle, text) else null
        // When the core gives no answer, each UTF-16 char becomes one piece. A surrogate pair is
        // therefore split in two.
        if (json == null) return text.indices.map { text[it].toString() }
        val arr = JSONArray(json)
        return (0 until arr.length()).map { arr.getString(it) }
    }
    /** Re-reads the folder's phrase files into the live engine. */
    fun reloadPhrases(userDir: String) { if (ready) Native.reloadPhrases(handle, userDir) }

    /** Hand the core our cloud-model settings, or null to turn them off.
     *  With [predict] it also starts prediction. Returns whether the model connected. */
    fun setCloud(config: CloudConfig?, predict: Boolean): Boolean {
        if (!ready) return false
        val json = config?.takeIf { it.ready }?.toJson(predict)
        // A signature of 0 stands for "off". An unchanged configuration skips the native call and
        // returns the last connection state.
        val signature = json?.hashCode() ?: 0
        if (signature != cloudSignature) {
            cloudSignature = signature
            cloudConnected = Native.setCloud(handle, json)
            // Prediction runs only when the model connected and the caller asked for it.
            // setSurrounding and pollPrediction do nothing otherwise.
            predicting = cloudConnected && predict
        }
        return cloudConnected
    }

    // ── free-context prediction ──
    // Our half is to pass on the text around the caret and to poll for a frame when one lands.

    var predicting = false
        private set

    fun setSurrounding(before: String, after: String) {
        if (predicting) Native.setSurrounding(handle, before, after)
    }

    /** Returns the frame a finished prediction produced, if there is one. */
    fun pollPrediction(): Frame? {
        if (!predicting) return null
        val json = Native.pollPrediction(handle) ?: return null
        return Frame.parse(json)
    }

    /** Hand the core our gloss-fill settings, or null to stop. */
    fun setGlossFill(config: CloudConfig?) {
        val json = config?.takeIf { it.ready }?.toJson()
        val sig = json?.hashCode() ?: 0
        // Returning while not ready leaves the signature unchanged, so the same settings are sent
        // once the engine is ready.
        if (!ready || sig == glossSignature) return
        glossSignature = sig
        Native.setGlossFill(handle, json)
    }

    /** Ask the configured model to translate; the answer arrives via [pollTranslation]. */
    fun translate(text: String): Boolean = ready && Native.translate(handle, text)
    fun pollTranslation(): String? = if (ready) Native.pollTranslation(handle) else null

    /** Tell the core whether the network is metered. */
    fun setMetered(metered: Boolean) { if (ready) Native.setMetered(handle, metered) }

    /** Mark this field private. */
    fun setPrivate(on: Boolean) { if (ready) Native.setPrivate(handle, on) }

    /** Hand the core the contacts. Returns the core's answer, or -1 when not ready. */
    fun setContacts(contacts: String, details: Boolean): Int =
        if (ready) Native.setContacts(handle, contacts, details) else -1

    /** Cancels a pending translation. */
    fun cancelTranslation() { if (ready) Native.cancelTranslation(handle) }

    fun setJapanese(on: Boolean): Frame = Frame.parse(Native.setJapanese(handle, on))

    fun setTraditional(on: Boolean): Frame = Frame.parse(Native.setTraditional(handle, on))
    fun space(): Frame = Frame.parse(Native.space(handle))

    fun complete(beforeCursor: String): Frame = Frame.parse(Native.complete(handle, beforeCursor))

    /** Returns the char the core maps [c] to in an expression, or null when it maps it to '\u0000'. */
    fun expressionChar(c: Char): Char? = Native.expressionChar(c).takeIf { it != '\u0000' }

    /** Whether [c] may end a calculation, as the core decides. */
    fun mayEndCalculation(c: Char): Boolean = Native.mayEndCalculation(c)

    /** Render the candidate strip into the engine's shared RGBA buffer and return its layout.
     *  The returned bitmap is a single strip-sized instance reused by later calls. */
    fun renderStrip(highlighted: Int, dark: Boolean, visibleWidth: Int): StripImage? {
        if (!ready) return null
        val json = Native.renderStrip(handle, highlighted, density, dark, visibleWidth) ?: return null
        val meta = JSONObject(json)
        val width = meta.getInt("width")
        val height = meta.getInt("height")
        if (width <= 0 || height <= 0) return null
        val bytes = width * height * 4
        // The direct buffer is reused while it is large enough. For example, a 1080×120 strip
        // needs 1080 × 120 × 4 = 518,400 bytes.
        val buffer = stripBuffer?.takeIf { it.capacity() >= bytes }
            ?: ByteBuffer.allocateDirect(bytes).also { stripBuffer = it }
        if (!Native.copyStrip(handle, buffer)) return null
        // The buffer may be larger than this frame, so the limit is set to exactly width × height
        // × 4 bytes before copying.
        buffer.position(0).limit(bytes)
        val bitmap = stripBitmap
            ?.takeIf { it.allocationByteCount >= bytes }
            ?.also {
                if (it.width != width || it.height != height) {
                    it.reconfigure(width, height, Bitmap.Config.ARGB_8888)
                }
            }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { stripBitmap = it }
        bitmap.copyPixelsFromBuffer(buffer)
        // copyPixelsFromBuffer advances the position, so clear() restores the full range for the
        // next call.
        buffer.clear()
        return StripImage.parse(meta, bitmap)
    }

    /** Appearance the core composes and rasterizes; kept so a reloaded engine gets it too. */
    fun setAppearance(theme: String, textScale: Float) {
        appearance = theme to textScale
        if (ready) Native.setAppearance(handle, theme, textScale)
    }

    fun commitVoice(text: String): Frame = Frame.parse(Native.commitVoice(handle, text))

    /** Voice models on, or off with null. */
    fun setVoice(config: VoiceConfig?) {
        val json = config?.takeIf { it.ready }?.toJson()
        val sig = json?.hashCode() ?: 0
        if (!ready || sig == voiceSignature) return
        voiceSignature = sig
        Native.setVoice(handle, json)
    }

    val voiceAvailable: Boolean get() = ready && Native.voiceAvailable(handle)
    fun voiceStart(sampleRate: Int) { if (ready) Native.voiceStart(handle, sampleRate) }
    fun voiceFeed(samples: ShortArray) { if (ready) Native.voiceFeed(handle, samples) }
    fun voiceFinish() { if (ready) Native.voiceFinish(handle) }
    fun voiceCancel() { if (ready) Native.voiceCancel(handle) }

    /** Drains one voice event as (kind, text). */
    fun pollVoice(): Pair<String, String>? {
        val json = if (ready) Native.pollVoice(handle) else null
        json ?: return null
        val event = JSONObject(json)
        return event.getString("kind") to event.getString("text")
    }

    fun reset() { if (ready) Native.reset(handle) }

    fun close() {
        // Set first, so a load that is still running destroys its handle instead of installing it.
        closed = true
        // Removed so that flushAll and clearLearning no longer touch a closed engine.
        live.remove(this)
        if (ready) Native.destroy(handle)
        handle = 0
    }

    companion object {
        private val live = mutableSetOf<Engine>()

        /**
         * Creates the folder on every call, so callers can rely on it existing.
         */
        fun userDir(context: Context): File = File(context.filesDir, "user").apply { mkdirs() }

        /** Resets every live engine. */
        fun flushAll() { for (e in live) e.reset() }

        /** Clears what was learned on this device and reloads every live engine.
         *  Returns the core's result, or -1 when the clear failed. */
        fun clearLearning(context: Context, habits: Boolean, vocabulary: Boolean): Int {
            // Every live engine drops its handle before the learned files are cleared and reloads
            // afterwards. A throwing clear yields -1, but the engines are still reloaded.
            for (e in live) e.unload()
            // Any exception from the native clear becomes -1.
            val result = runCatching {
                Native.clearLearning(userDir(context).path, habits, vocabulary)
            }.getOrDefault(-1)
            for (e in live) e.load()
            return result
        }

        /** Every learned file on this device as (display name, file). */
        fun learningFiles(context: Context): List<Pair<String, File>> {
            val json = runCatching {
                Native.learningFiles(userDir(context).path)
            }.getOrNull() ?: return emptyList()
            val files = JSONArray(json)
            return (0 until files.length()).map { i ->
                val file = files.getJSONObject(i)
                file.getString("name") to File(file.getString("path"))
            }
        }
    }
}
