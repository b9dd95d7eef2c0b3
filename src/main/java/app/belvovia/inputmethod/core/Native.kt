/*
 * Declares the JNI bindings through which Kotlin drives the native input engine. The shared
 * library is loaded once, when the object is first used. After that, JNI resolves each external
 * function from its package, object and function name, so renaming or moving any of them breaks
 * the link at call time. Session calls pass the Long handle from create or createTranslation until
 * destroy. The rest work on directories, settings strings or no arguments at all.
 */
package app.belvovia.inputmethod.core

import java.nio.ByteBuffer

/**
 * Kotlin entry points into the belvovia_android library. Calls that take a handle work on a
 * session returned by create or createTranslation. The others need no session.
 */
object Native {
    /**
     * Runs once, on first use of Native, so every external below can be called after it. If the
     * library cannot be found, loadLibrary throws UnsatisfiedLinkError and the object fails to
     * initialize.
     */
    init {
        System.loadLibrary("belvovia_android")
    }

    /**
     * The Long only carries the session to the native side; Kotlin never reads or changes its
     * value.
     */
    external fun create(dataDir: String, userDir: String): Long
    external fun createTranslation(dataDir: String, userDir: String, language: String): Long
    external fun destroy(handle: Long)
    external fun push(handle: Long, codePoint: Int): String
    external fun backspace(handle: Long): String
    external fun select(handle: Long, index: Int): String
    external fun pin(handle: Long, alternative: String): String
    external fun forget(handle: Long, index: Int): String
    external fun clear(handle: Long): String
    external fun swipe(handle: Long, input: String): String
    external fun decodeSwipe(handle: Long, input: String): String?
    external fun cleared(handle: Long, text: String): String
    external fun space(handle: Long): String
    external fun commitRaw(handle: Long): String
    external fun setEnglishMode(handle: Long, on: Boolean): String
    external fun setZhuyin(handle: Long, on: Boolean): String
    external fun setWubi(handle: Long, on: Boolean, mixed: Boolean): String
    external fun setOptions(handle: Long, options: String): String
    /**
     * Unlike the key handlers above, this and several later calls return String?, so callers must
     * handle a null result.
     */
    external fun punctuate(handle: Long, c: Char): String?
    external fun pairPunctuation(handle: Long, text: String, english: Boolean): String?
    external fun pollPrediction(handle: Long): String?
    external fun reset(handle: Long)
    external fun setSurrounding(handle: Long, before: String, after: String)
    external fun textPieces(handle: Long, text: String): String?
    external fun complete(handle: Long, beforeCursor: String): String
    external fun hasOffer(handle: Long): Boolean
    external fun setTraditional(handle: Long, on: Boolean): String
    external fun setShuangpin(handle: Long, scheme: String, rawPreedit: Boolean): String

    /**
     * The translation text is not returned here; only a Boolean comes back, and pollTranslation
     * returns a String? that may be null.
     */
    external fun translate(handle: Long, text: String): Boolean
    external fun pollTranslation(handle: Long): String?
    external fun cancelTranslation(handle: Long)
    external fun selectTranslation(handle: Long, index: Int, sense: Int): String
    external fun setMetered(handle: Long, metered: Boolean)
    /**
     * Accepts null settings, as setGlossFill and setVoice also do. The Boolean is the only result.
     */
    external fun setCloud(handle: Long, settings: String?): Boolean
    /**
     * Takes no handle, so cloud settings can be tried without any session.
     */
    external fun cloudTest(settings: String): String?

    external fun setJapanese(handle: Long, on: Boolean): String

    external fun setGlossFill(handle: Long, settings: String?): Boolean
    external fun initLogging(logDir: String)
    external fun log(level: Int, message: String)

    external fun setVerboseLog(on: Boolean)
    external fun setVoice(handle: Long, settings: String?)
    external fun voiceTest(settings: String): String?
    external fun voiceFinish(handle: Long)
    external fun toggleSingleChars(handle: Long): String

    external fun setPrivate(handle: Long, private: Boolean)
    external fun voiceAvailable(handle: Long): Boolean
    /**
     * ShortArray passes 16-bit samples. The sample rate is not given here; only voiceStart takes
     * one.
     */
    external fun voiceFeed(handle: Long, samples: ShortArray)
    external fun voiceStart(handle: Long, sampleRate: Int)
    external fun pollVoice(handle: Long): String?
    external fun voiceCancel(handle: Long)
    external fun commitVoice(handle: Long, text: String): String
    external fun setAppearance(handle: Long, theme: String, textScale: Float)
    external fun reloadPhrases(handle: Long, userDir: String)
    external fun mayEndCalculation(c: Char): Boolean
    external fun setNineKey(handle: Long, on: Boolean): String
    /**
     * Contacts go across as a single string, and an Int comes back.
     */
    external fun setContacts(handle: Long, contacts: String, details: Boolean): Int
    external fun expressionChar(c: Char): Char
    /**
     * Fills the caller's ByteBuffer instead of returning data; the Boolean is the only result.
     */
    external fun copyStrip(handle: Long, buffer: ByteBuffer): Boolean
    external fun renderStrip(
        handle: Long, highlighted: Int, scale: Float, dark: Boolean, visibleWidth: Int,
    ): String?
    external fun clipboard(userDir: String, request: String, limit: Int): String
    external fun pairBackspace(handle: Long): String?
    external fun clipboardSyncInfo(): String
    external fun phraseRules(): String
    external fun clipboardSyncStart(
        userDir: String,
        name: String,
        model: String,
        limit: Int,
    ): Boolean
    external fun clipboardSyncWatch(watching: Boolean)
    external fun clipboardSyncChanged()
    external fun clipboardSyncStop()
    external fun clipboardSyncPoll(timeoutMillis: Int): String
    external fun clipboardSyncBeginPairing(): String
    external fun clipboardSyncDefaultName(userDir: String, chinese: Boolean): String
    external fun clipboardSyncCancelPairing()
    external fun clipboardSyncJoin(address: String, code: String): Boolean
    external fun moveCaret(handle: Long, index: Int): String
    external fun clipboardSyncDevices(): String
    external fun recordPanelUse(userDir: String, item: String)
    external fun panelCommon(userDir: String, group: String): String
    external fun clipboardSyncUnpair(deviceId: String)
    external fun panelCatalog(): String
    /**
     * The two flags pick which kinds of learned data are cleared, and an Int comes back.
     */
    external fun clearLearning(userDir: String, habits: Boolean, vocabulary: Boolean): Int
    external fun clipboardSyncFound(deviceId: String, name: String, model: String, address: String)
    external fun clipboardSyncGone(deviceId: String)
    external fun shuangpinKeycaps(scheme: String): String
    external fun shuangpinChoices(): String
    external fun phrases(userDir: String, request: String): String
    external fun vocabulary(dataDir: String, userDir: String, request: String): String?
    external fun dictionaries(dataDir: String, userDir: String, request: String): String?
    external fun learningFiles(userDir: String): String
    external fun usageStats(userDir: String): String
    external fun statsDetail(dataDir: String, userDir: String, language: String): String
    external fun clipboardAddImage(userDir: String, bytes: ByteArray, extension: String, limit: Int): String
    external fun codeView(text: String): String
    external fun keyboardPalette(theme: String, dark: Boolean): String?
    external fun settingChoices(): String
    external fun skinTones(text: String): String
    /**
     * Unlike the String? theme calls, this returns raw bytes and is never null.
     */
    external fun themePreview(theme: String, dark: Boolean, scale: Float, textScale: Float): ByteArray
    external fun themes(): String
}
