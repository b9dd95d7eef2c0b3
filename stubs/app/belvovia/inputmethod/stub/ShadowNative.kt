package app.belvovia.inputmethod.stub

import app.belvovia.inputmethod.core.Native
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the native library belvovia_android, which is not part of this repository: a
 * Robolectric shadow of [Native] that hands each call to the small Kotlin classes beside it
 * ([Session] for typing, [Themes], [StripPainter], the stores). Handle 0 answers the empty frame.
 */
@Implements(Native::class)
class ShadowNative {

    private fun session(handle: Long): Session? = sessions[handle]

    /** Runs [block] on the session, or answers the empty frame for a handle that has none. */
    private inline fun frame(handle: Long, block: Session.() -> String): String =
        session(handle)?.let { synchronized(it) { it.block() } } ?: EMPTY_FRAME

    // ----- Lifecycle -----

    @Implementation
    fun create(dataDir: String, userDir: String): Long {
        val handle = next.incrementAndGet()
        sessions[handle] = Session(dataDir, userDir)
        return handle
    }

    /** A translation session is a session that only translates. */
    @Implementation
    fun createTranslation(dataDir: String, userDir: String, language: String): Long = create(dataDir, userDir)

    @Implementation
    fun destroy(handle: Long) {
        sessions.remove(handle)?.let { synchronized(it) { it.reset() } }
    }

    @Implementation
    fun reset(handle: Long) {
        session(handle)?.let { synchronized(it) { it.reset() } }
    }

    // ----- Keys -----

    @Implementation fun push(handle: Long, codePoint: Int): String = frame(handle) { push(codePoint) }
    @Implementation fun backspace(handle: Long): String = frame(handle) { backspace() }
    @Implementation fun select(handle: Long, index: Int): String = frame(handle) { select(index) }
    @Implementation fun forget(handle: Long, index: Int): String = frame(handle) { forget(index) }
    @Implementation fun clear(handle: Long): String = frame(handle) { clear() }
    @Implementation fun cleared(handle: Long, text: String): String = frame(handle) { cleared(text) }
    @Implementation fun space(handle: Long): String = frame(handle) { space() }
    @Implementation fun commitRaw(handle: Long): String = frame(handle) { commitRaw() }
    @Implementation fun moveCaret(handle: Long, index: Int): String = frame(handle) { moveCaret(index) }
    @Implementation fun toggleSingleChars(handle: Long): String = frame(handle) { toggleSingleChars() }
    @Implementation fun selectTranslation(handle: Long, index: Int, sense: Int): String = frame(handle) { selectTranslation(index, sense) }
    @Implementation fun complete(handle: Long, beforeCursor: String): String = frame(handle) { complete(beforeCursor) }
    @Implementation fun hasOffer(handle: Long): Boolean = session(handle)?.hasOffer == true
    @Implementation fun pin(handle: Long, alternative: String): String = frame(handle) { pin(alternative) }
    @Implementation fun swipe(handle: Long, input: String): String = frame(handle) { swipe(input) }
    @Implementation fun decodeSwipe(handle: Long, input: String): String = session(handle)?.decodeSwipe(input).orEmpty()
    @Implementation fun textPieces(handle: Long, text: String): String? =
        session(handle)?.let { JSONArray(Pieces.split(text, it.lexicon)).toString() }

    // ----- Modes and options: an unchanged value keeps the current state -----

    @Implementation fun setOptions(handle: Long, options: String): String = frame(handle) {
        this.options = JSONObject(options)
        frame()
    }

    @Implementation fun setTraditional(handle: Long, on: Boolean): String = frame(handle) {
        traditional = on
        frame()
    }

    @Implementation fun setPrivate(handle: Long, private: Boolean) {
        session(handle)?.privateMode = private
    }

    @Implementation fun setAppearance(handle: Long, theme: String, textScale: Float) {
        session(handle)?.let { it.theme = theme; it.textScale = textScale }
    }

    @Implementation fun setEnglishMode(handle: Long, on: Boolean): String = frame(handle) { change(english != on) { english = on } }
    @Implementation fun setJapanese(handle: Long, on: Boolean): String = frame(handle) { change(japanese != on) { japanese = on } }
    @Implementation fun setNineKey(handle: Long, on: Boolean): String = frame(handle) { change(nineKey != on) { nineKey = on } }
    @Implementation fun setZhuyin(handle: Long, on: Boolean): String = frame(handle) { change(zhuyin != on) { zhuyin = on } }
    @Implementation fun setWubi(handle: Long, on: Boolean, mixed: Boolean): String =
        frame(handle) { change(wubi != on || wubiMixed != mixed) { wubi = on; wubiMixed = mixed } }
    @Implementation fun setShuangpin(handle: Long, scheme: String, rawPreedit: Boolean): String =
        frame(handle) { change(shuangpin != scheme || shuangpinRaw != rawPreedit) { shuangpin = scheme; shuangpinRaw = rawPreedit } }

    /** A real mode change commits the raw input first; no change answers the current state. */
    private inline fun Session.change(changed: Boolean, apply: () -> Unit): String {
        if (!changed) return frame()
        val committed = if (composing) JSONObject(commitRaw()).getString("commit") else ""
        apply()
        return frame(commit = committed)
    }

    // ----- Punctuation, offers and pieces -----

    @Implementation fun punctuate(handle: Long, c: Char): String = session(handle)?.punctuate(c) ?: c.toString()
    @Implementation fun pairPunctuation(handle: Long, text: String, english: Boolean): String = session(handle)?.pairPunctuation(text, english).orEmpty()
    @Implementation fun pairBackspace(handle: Long): String = session(handle)?.pairBackspace().orEmpty()
    @Implementation fun mayEndCalculation(c: Char): Boolean = Offers.mayEndCalculation(c)
    @Implementation fun expressionChar(c: Char): Char = Offers.expressionChar(c)

    // ----- Strip -----

    @Implementation
    fun renderStrip(handle: Long, highlighted: Int, scale: Float, dark: Boolean, visibleWidth: Int): String =
        session(handle)?.let { synchronized(it) { it.renderStrip(highlighted, scale, dark, visibleWidth) } } ?: """{"width":0,"height":0}"""

    @Implementation
    fun copyStrip(handle: Long, buffer: ByteBuffer): Boolean {
        val bitmap = session(handle)?.strip ?: return false
        if (buffer.capacity() < bitmap.byteCount) return false
        buffer.position(0)
        bitmap.copyPixelsToBuffer(buffer)
        return true
    }

    @Implementation fun reloadPhrases(handle: Long, userDir: String) {
        session(handle)?.let { synchronized(it) { it.reloadPhrases(userDir) } }
    }

    // ----- Cloud model -----

    @Implementation fun setCloud(handle: Long, settings: String?): Boolean = session(handle)?.cloud?.set(settings) ?: false
    @Implementation fun setGlossFill(handle: Long, settings: String?): Boolean = session(handle)?.cloud?.setGloss(settings) ?: false
    @Implementation fun cloudTest(settings: String): String = CloudClient.test(settings)
    @Implementation fun translate(handle: Long, text: String): Boolean = session(handle)?.cloud?.translate(text) ?: false
    @Implementation fun pollTranslation(handle: Long): String? = session(handle)?.cloud?.pollTranslation()
    @Implementation fun cancelTranslation(handle: Long) { session(handle)?.cloud?.cancelTranslation() }
    @Implementation fun setMetered(handle: Long, metered: Boolean) { session(handle)?.metered = metered }
    @Implementation fun setSurrounding(handle: Long, before: String, after: String) {
        session(handle)?.let { synchronized(it) { it.setSurrounding(before) } }
    }
    @Implementation fun pollPrediction(handle: Long): String? = session(handle)?.let { synchronized(it) { it.pollPrediction() } }

    // ----- Voice -----

    @Implementation fun setVoice(handle: Long, settings: String?) { session(handle)?.speech?.set(settings) }
    @Implementation fun voiceTest(settings: String): String = Speech.test(settings)
    @Implementation fun voiceAvailable(handle: Long): Boolean = session(handle)?.speech?.available == true
    @Implementation fun voiceStart(handle: Long, sampleRate: Int) { session(handle)?.speech?.start(sampleRate) }
    @Implementation fun voiceFeed(handle: Long, samples: ShortArray) { session(handle)?.speech?.feed(samples) }
    @Implementation fun voiceFinish(handle: Long) { session(handle)?.speech?.finish() }
    @Implementation fun voiceCancel(handle: Long) { session(handle)?.speech?.cancel() }
    @Implementation fun pollVoice(handle: Long): String? = session(handle)?.speech?.poll()
    @Implementation fun commitVoice(handle: Long, text: String): String = frame(handle) { commitText(text) }

    // ----- Contacts -----

    @Implementation fun setContacts(handle: Long, contacts: String, details: Boolean): Int =
        session(handle)?.let { synchronized(it) { it.setContacts(contacts, details) } } ?: -1

    // ----- Clipboard sync: one node per process -----

    @Implementation
    fun clipboardSyncStart(userDir: String, name: String, model: String, limit: Int): Boolean {
        SyncNode.current?.stop()
        SyncNode.current = SyncNode(userDir, name, model, limit)
        return true
    }

    @Implementation fun clipboardSyncStop() { SyncNode.current?.stop(); SyncNode.current = null }
    @Implementation fun clipboardSyncInfo(): String? = SyncNode.current?.info()
    @Implementation fun clipboardSyncPoll(timeoutMillis: Int): String? = SyncNode.current?.poll(timeoutMillis) ?: run { Thread.sleep(timeoutMillis.toLong()); null }
    @Implementation fun clipboardSyncWatch(watching: Boolean) {}
    @Implementation fun clipboardSyncChanged() { SyncNode.current?.changed() }
    @Implementation fun clipboardSyncDefaultName(userDir: String, chinese: Boolean): String = SyncNode.defaultName(userDir, chinese)
    @Implementation fun clipboardSyncBeginPairing(): String? = SyncNode.current?.beginPairing()
    @Implementation fun clipboardSyncCancelPairing() { SyncNode.current?.cancelPairing() }
    @Implementation fun clipboardSyncJoin(address: String, code: String): Boolean = SyncNode.current?.join(address, code) ?: false
    @Implementation fun clipboardSyncDevices(): String? = SyncNode.current?.devices()
    @Implementation fun clipboardSyncUnpair(deviceId: String) { SyncNode.current?.unpair(deviceId) }
    @Implementation fun clipboardSyncFound(deviceId: String, name: String, model: String, address: String) {
        SyncNode.current?.found(deviceId, name, model, address)
    }
    @Implementation fun clipboardSyncGone(deviceId: String) { SyncNode.current?.gone(deviceId) }

    // ----- Stores -----

    @Implementation fun clipboard(userDir: String, request: String, limit: Int): String = ClipboardFile.handle(userDir, request, limit)
    @Implementation fun clipboardAddImage(userDir: String, bytes: ByteArray, extension: String, limit: Int): String =
        ClipboardFile.addImage(userDir, bytes, extension, limit)
    @Implementation fun phraseRules(): String = PhraseFile.rules()
    @Implementation fun phrases(userDir: String, request: String): String = PhraseFile.handle(userDir, request)
    @Implementation fun panelCatalog(): String = Catalogue.catalog()
    @Implementation fun panelCommon(userDir: String, group: String): String = Catalogue.common(userDir, group)
    @Implementation fun recordPanelUse(userDir: String, item: String) = Catalogue.record(userDir, item)
    @Implementation fun skinTones(text: String): String = Catalogue.skinTones(text)
    @Implementation fun vocabulary(dataDir: String, userDir: String, request: String): String = VocabularyFile.handle(dataDir, userDir, request)
    @Implementation fun usageStats(userDir: String): String = Stats.usage(userDir)
    @Implementation fun statsDetail(dataDir: String, userDir: String, language: String): String = Stats.detail(dataDir, userDir, language)
    @Implementation fun dictionaries(dataDir: String, userDir: String, request: String): String = Dictionaries.handle(dataDir, userDir, request)
    @Implementation fun learningFiles(userDir: String): String = LearnedFiles.list(userDir)
    @Implementation fun clearLearning(userDir: String, habits: Boolean, vocabulary: Boolean): Int = LearnedFiles.clear(userDir, habits, vocabulary)
    @Implementation fun codeView(text: String): String = Code.view(text)
    @Implementation fun initLogging(logDir: String) = Logs.init(logDir)
    @Implementation fun log(level: Int, message: String) = Logs.log(level, message)
    @Implementation fun setVerboseLog(on: Boolean) = Logs.verbose(on)

    // ----- Choices -----

    @Implementation fun settingChoices(): String = Choices.json()
    @Implementation fun shuangpinChoices(): String = Shuangpin.choices()
    @Implementation fun shuangpinKeycaps(scheme: String): String = Shuangpin.keycaps(scheme)

    // ----- Themes -----

    @Implementation fun themes(): String = Themes.list()
    @Implementation fun keyboardPalette(theme: String, dark: Boolean): String = Themes.palette(theme, dark)
    @Implementation fun themePreview(theme: String, dark: Boolean, scale: Float, textScale: Float): ByteArray =
        Themes.preview(theme, dark, scale, textScale)

    companion object {
        const val EMPTY_FRAME = """{"commit":"","preedit":"","notice":"","pinyin_choices":[],"candidates":[]}"""
        private val next = AtomicLong()
        private val sessions = ConcurrentHashMap<Long, Session>()
    }
}
