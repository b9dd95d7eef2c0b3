/*
 * Connects keyboard input to the editor through the engine. Most key, swipe, voice and menu
 * actions become engine calls that return a Frame. apply writes each Frame to the InputConnection
 * in one batch edit and copies its preedit, candidates and flags into local state and the Host.
 * The language, page and layout fields decide which path a key takes. Settings made before
 * engine.ready are only stored, and onEngineReady sends them later. Prediction results arrive by
 * polling on the main looper. onBackspaceDown is expected to run before clearBefore.
 */
package app.belvovia.inputmethod.service.input

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.inputmethod.InputConnection
import app.belvovia.inputmethod.core.Engine
import app.belvovia.inputmethod.core.InputOptions
import app.belvovia.inputmethod.core.frame.Candidate
import app.belvovia.inputmethod.core.frame.Frame
import app.belvovia.inputmethod.keyboard.ShiftState
import app.belvovia.inputmethod.keyboard.layout.Key
import app.belvovia.inputmethod.keyboard.layout.KeyboardLayout
import app.belvovia.inputmethod.settings.Settings
import kotlin.math.abs

/**
 * The engine driver between key events and the IME service: it routes keys
 * into the engine and writes the resulting frames to the editor.
 */
internal class Composer(private val engine: Engine, private val host: Host) {

    /** The service-side operations the composer needs (the IME implements this). */
    interface Host {
        /**
         * Nullable; every method that writes to the editor returns early or skips the write when
         * there is no connection.
         */
        val connection: InputConnection?
        var shift: ShiftState

        fun showComposition(preedit: String, candidates: List<Candidate>)
        fun sendKey(keyCode: Int)

        /** Runs the editor's enter action; false means plain Enter should be sent. */
        fun performEditorAction(): Boolean
        fun showKeyboard()
        fun showSideItems(pinyinChoices: List<String>)
        fun showNotice(text: String)
        fun onLanguageChanged()
        fun openSymbolPanel()
    }

    /** The keyboard pages. */
    enum class Page { LETTERS, SYMBOLS, NUMBERS }

    /**
     * Changes only through switchTo, chooseLanguage and restoreLanguages.
     */
    var language: Language = Language.CHINESE
        private set
    /** When on, a switch between two non-Chinese languages keeps Chinese as the partner. */
    var keepChinese: Boolean = true
    /**
     * The language the Language key switches to; each press swaps it with the current language.
     */
    var partner: Language = Language.ENGLISH
        private set
    var page: Page = Page.LETTERS
        private set

    /**
     * Reapplies the scheme only on a real change; applyScheme does nothing until the engine is
     * ready.
     */
    var layout: Settings.Layout = Settings.Layout.QWERTY
        set(value) {
            if (field == value) return
            field = value
            applyScheme()
        }

    /** The shuangpin scheme, applied whenever the layout is SHUANGPIN. */
    var shuangpinScheme: String = Settings.DEFAULT_SHUANGPIN

    /** Candidate options the engine understands. */
    var options: InputOptions = InputOptions()
        set(value) {
            if (field == value) return
            field = value
            // Before the engine is ready the value is only stored; onEngineReady sends it later.
            if (engine.ready) apply(engine.setOptions(value))
        }

    /** Traditional Chinese output. */
    var traditional: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (engine.ready) apply(engine.setTraditional(value))
        }

    /** The single-character filter reported by the last engine frame. */
    var singleChars: Boolean = false
        private set

    /**
     * Ends any pending composition so that speech is inserted after it rather than into it.
     */
    fun prepareVoice() {
        if (composing) settle()
    }

    /** Inserts recognized speech, through the engine when it is ready. */
    fun commitVoice(text: String) {
        // Direct input or an engine that is not ready bypasses the engine and commits the text as
        // is.
        if (engine.ready && !directInput) apply(engine.commitVoice(text)) else commit(text)
    }

    fun select(index: Int) { apply(engine.select(index)) }

    fun toggleSingleChars() = apply(engine.toggleSingleChars())

    /** Moves the caret inside the composition. */
    fun moveCaret(index: Int) { if (composing) apply(engine.moveCaret(index)) }

    fun selectTranslation(index: Int, sense: Int) {
        apply(engine.selectTranslation(index, sense))
    }

    val chinese get() = language == Language.CHINESE
    val japanese get() = language == Language.JAPANESE

    /** Whether letters go through the engine rather than straight to the editor. */
    private val composesLetters get() =
        !directInput && (chinese || japanese || englishCandidates)

    private val english get() = language == Language.ENGLISH
    var plainPunctuation = false

    var directInput = false
    var englishCandidates = true
    /**
     * Unlike the other setters, this one forwards every assignment, even an unchanged value or one
     * made while the engine is not ready.
     */
    var privateInput = false
        set(value) {
            field = value
            engine.setPrivate(value)
        }

    var shuangpinRawPreedit = false
    /**
     * Records at key-down whether backspace started inside a composition, so clearBefore picks the
     * matching path.
     */
    private var backspaceComposing = false
    /** The text before the cursor when backspace went down outside a composition. */
    private var beforeBackspace: String? = null

    private var lastShiftTap = 0L

    /**
     * Cycles OFF to ONCE, and LOCKED to OFF. From ONCE, a tap within DOUBLE_TAP_MS locks the
     * shift; a later tap turns it off. Taps at 1000 and 1200 ms give ONCE then LOCKED; taps at
     * 1000 and 1500 ms give ONCE then OFF.
     */
    private fun toggleShift() {
        val now = SystemClock.uptimeMillis()
        host.shift = when (host.shift) {
            ShiftState.LOCKED -> ShiftState.OFF
            ShiftState.ONCE -> if (now - lastShiftTap < DOUBLE_TAP_MS) ShiftState.LOCKED else ShiftState.OFF
            ShiftState.OFF -> ShiftState.ONCE
        }
        lastShiftTap = now
    }

    /**
     * Only one-shot shift is used up by a character; a locked shift stays on.
     */
    private fun consumeShift() {
        if (host.shift == ShiftState.ONCE) host.shift = ShiftState.OFF
    }

    /**
     * These layout modes count only in Chinese, so leaving Chinese turns all four off at the next
     * applyScheme.
     */
    val nineKey get() = layout == Settings.Layout.NINE_KEY && chinese

    val zhuyin get() = layout == Settings.Layout.ZHUYIN && chinese

    val shuangpin get() = layout == Settings.Layout.SHUANGPIN && chinese

    val wubi get() = layout == Settings.Layout.WUBI && chinese

    /**
     * Sends all four flags every time; at most one is true because layout holds a single value. An
     * empty scheme string switches shuangpin off.
     */
    fun applyScheme() {
        if (!engine.ready) return
        apply(engine.setNineKey(nineKey))
        apply(engine.setZhuyin(zhuyin))
        apply(engine.setShuangpin(if (shuangpin) shuangpinScheme else "", shuangpinRawPreedit))
        apply(engine.setWubi(wubi, wubiMixed))
    }

    /**
     * Has no setter hook, so a change takes effect only at the next applyScheme.
     */
    var wubiMixed = false

    private var expression = false

    private val composing get() = preedit.isNotEmpty()

    /** Candidates of the live composition. */
    private var candidates: List<Candidate> = emptyList()

    /** Whether the visible candidates are completions rather than composition candidates. */
    private var completing = false

    /** Set when a composition resumes and the editor may still show an old preedit. */
    private var composingLost = false

    /** The last preedits sent to the editor, oldest first. */
    private val sentPreedits = ArrayDeque<String>()

    /** Chunk choices the pinyin menu offers while composing. */
    private var pinyinChoices: List<String> = emptyList()

    /**
     * Runs at most once per resume because the flag is cleared first, even when the read fails.
     * Example: sent "ni" and "nih", current "niha", and the text before the cursor ends in "nih":
     * the longest match is "nih", so 3 characters are deleted.
     */
    private fun dropStalePreedit(connection: InputConnection) {
        if (!composingLost) return
        composingLost = false
        // Remove the longest sent preedit that the text before the cursor ends with.
        val before = connection.getTextBeforeCursor(
            (sentPreedits + preedit).maxOf { it.length }, 0,
        )?.toString() ?: return
        (sentPreedits + preedit).filter { before.endsWith(it) }
            .maxByOrNull { it.length }?.let { connection.deleteSurroundingText(it.length, 0) }
    }

    /** Marks a live composition for stale-preedit cleanup; returns whether there is
     *  a composition or a completion list to keep. */
    fun resume(): Boolean {
        // Without a live composition, the return value only reports whether a completion list is
        // showing.
        if (!composing) return completing
        composingLost = true
        return true
    }

    fun onCursorMovedAway() { if (composing) settle() }

    /** Snapshots the text before the cursor when backspace goes down outside a composition. */
    fun onBackspaceDown() {
        // The snapshot is taken only outside a composition; inside one, clearBefore takes the
        // engine path.
        backspaceComposing = composing
        beforeBackspace = if (composing) null
        else host.connection?.getTextBeforeCursor(MAX_CLEAR, 0)?.toString()
    }

    /** Clears the text before the cursor (or the composition) and tells the engine what was cleared. */
    fun clearBefore() {
        if (!backspaceComposing && !composing) {
            val connection = host.connection ?: return
            val before = connection.getTextBeforeCursor(MAX_CLEAR, 0)?.toString() ?: ""
            // Prefer the snapshot from the key-down when it still extends the current text.
            val previous = beforeBackspace?.takeIf { it.startsWith(before) }
            beforeBackspace = null
            if (before.isNotEmpty()) connection.deleteSurroundingText(before.length, 0)
            val origin = previous ?: before
            if (origin.isNotEmpty()) apply(engine.cleared(origin))
            return
        }
        // Consumes the key-down flag so that it cannot affect the next clear.
        backspaceComposing = false
        if (composing) apply(engine.clear())
    }

    fun refreshCompletions() {
        if (composing || !engine.ready) return
        val context = host.connection?.getTextBeforeCursor(COMPLETION_CONTEXT, 0)?.toString() ?: ""
        // Asks the engine only while a completion list is already showing, when the context
        // contains '@', or when the last character may end a calculation.
        if (!completing && '@' !in context) {
            val last = context.lastOrNull()
            if (last == null || !engine.mayEndCalculation(last)) return
        }
        val frame = engine.complete(context)
        // An empty result ends completion mode, and the empty candidate list hides the old offer.
        completing = frame.candidates.isNotEmpty()
        host.showComposition("", frame.candidates)
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reschedules itself while the engine keeps predicting and a composition is live. A result for
     * an older preedit is ignored, though polling continues.
     */
    private val pollPrediction: Runnable = Runnable {
        if (composing) {
            engine.pollPrediction()?.let { frame ->
                // Only a prediction for the current preedit replaces the candidates.
                if (frame.preedit == preedit) {
                    candidates = frame.candidates
                    host.showComposition(frame.preedit, frame.candidates)
                }
            }
            if (engine.predicting) handler.postDelayed(pollPrediction, PREDICTION_POLL_MS)
        }
    }

    private companion object {
        const val COMPLETION_CONTEXT = 80
        const val DOUBLE_TAP_MS = 350L
        const val PREDICTION_POLL_MS = 150L
        /**
         * Bounds the history that dropStalePreedit searches.
         */
        const val SENT_PREEDITS = 8
        /**
         * Outside a composition this digit is dropped; inside one it becomes the syllable
         * separator.
         */
        const val SEPARATOR_DIGIT = '1'

        /** Single characters that are sent as punctuation keys. */
        private const val FULL_WIDTH_HINTS = "!?:;()~,."
        /**
         * Upper limit on how much text before the cursor clearBefore reads and deletes at once.
         */
        const val MAX_CLEAR = 5000
        /** Surrounding-text window handed to the engine. */
        const val SURROUNDING_BEFORE = 64
        const val SURROUNDING_AFTER = 32
        /** Long-vowel marks that Japanese input pushes as '-'. */
        val LONG_VOWEL = setOf("-", "ー")
    }

    private var preedit = ""

    /**
     * Central writer for every engine Frame. The surrounding text is read before the edits change
     * it, and it is handed to the engine only afterwards. Inside the batch the order is fixed:
     * stale preedit, then frame.replace characters before the cursor, then commit, then the new
     * preedit.
     */
    private fun apply(frame: Frame) {
        val connection = host.connection ?: return
        // A new composition hands the engine the text around the cursor.
        val surrounding = if (engine.predicting && preedit.isEmpty() && frame.preedit.isNotEmpty()) {
            val before = connection.getTextBeforeCursor(SURROUNDING_BEFORE, 0)?.toString().orEmpty()
            val after = connection.getTextAfterCursor(SURROUNDING_AFTER, 0)?.toString().orEmpty()
            before to after
        } else null
        connection.beginBatchEdit()
        dropStalePreedit(connection)
        if (frame.replace > 0) connection.deleteSurroundingText(frame.replace, 0)
        if (frame.commit.isNotEmpty()) connection.commitText(frame.commit, 1)
        if (frame.preedit.isNotEmpty()) {
            connection.setComposingText(frame.preedit, 1)
        } else if (frame.commit.isEmpty()) {
            connection.setComposingText("", 1)
            connection.finishComposingText()
        }
        connection.endBatchEdit()
        preedit = frame.preedit
        if (preedit.isEmpty()) {
            sentPreedits.clear()
        } else {
            // Keeps only the last SENT_PREEDITS entries; a ninth push drops the oldest.
            sentPreedits.addLast(preedit)
            if (sentPreedits.size > SENT_PREEDITS) sentPreedits.removeFirst()
        }
        pinyinChoices = frame.pinyinChoices
        expression = frame.expression
        singleChars = frame.singleChars
        candidates = frame.candidates
        // A frame with no preedit but with candidates is a completion offer, which Backspace and
        // Clear can dismiss.
        completing = frame.preedit.isEmpty() && frame.candidates.isNotEmpty()
        host.showSideItems(pinyinChoices)
        host.showComposition(frame.preedit, frame.candidates)
        if (frame.notice.isNotEmpty()) host.showNotice(frame.notice)
        surrounding?.let { (before, after) -> engine.setSurrounding(before, after) }
        // Removes the pending poll before posting a new one, so apply leaves at most one poll
        // queued.
        handler.removeCallbacks(pollPrediction)
        if (engine.predicting && composing) handler.postDelayed(pollPrediction, PREDICTION_POLL_MS)
    }

    fun onSwipe(input: String) {
        // && binds tighter than ||, so a live composition always takes the engine path. Otherwise
        // the engine path needs a ready engine, composing letters and shift off.
        if (composing || engine.ready && composesLetters && !host.shift.on) {
            apply(engine.swipe(input)); return
        }
        var text = engine.decodeSwipe(input)
        if (text.isEmpty()) return
        // Example: "hello" becomes "HELLO" with LOCKED, "Hello" with ONCE and stays "hello" with
        // OFF.
        text = when (host.shift) {
            ShiftState.LOCKED -> text.uppercase()
            ShiftState.ONCE -> text.replaceFirstChar { it.uppercase() }
            ShiftState.OFF -> text
        }
        commit(text)
        consumeShift()
    }

    /** Routes one key through the composition rules. */
    fun onKey(key: Key) {
        // Backspace or clear on a completion offer dismisses it.
        if ((key == Key.Backspace || key == Key.Clear) && !composing && completing && engine.hasOffer()) {
            apply(engine.clear())
            return
        }
        when (key) {
            is Key.Letter -> {
                // English sends the shift state to the engine in the pushed character code. The
                // other branches ignore shift while composing.
                if (english && (composing || engine.ready && composesLetters)) {
                    val ascii = if (host.shift.on) key.char.uppercaseChar().code
                        else key.char.code
                    apply(engine.push(ascii))
                    consumeShift()
                } else if (!composing && (!engine.ready || !composesLetters || host.shift.on)) {
                    val text = if (host.shift.on) key.label.uppercase() else key.label
                    commit(text)
                    consumeShift()
                } else apply(engine.push(key.char.code))
            }
            is Key.Zhuyin -> {
                if (engine.ready && !directInput) apply(engine.push(key.code.code))
                else commit(key.label)
            }
            is Key.Digit -> {
                // '1' is the syllable separator (an apostrophe) while composing.
                if (engine.ready) when {
                    key.digit != SEPARATOR_DIGIT -> apply(engine.push(key.digit.code))
                    composing -> apply(engine.push('\''.code))
                }
            }
            is Key.Text -> {
                if (japanese && engine.ready && !directInput && key.text in LONG_VOWEL) { apply(engine.push('-'.code)); return }
                if (composing && expression) {
                    onExpressionText(key.text)
                    return
                }
                // A composition is ended before punctuation. "@" commits raw letters except in
                // zhuyin; English and plain punctuation do the same; otherwise the first candidate
                // is taken.
                if (composing) {
                    if (key.text == "@" && !zhuyin) apply(engine.commitRaw())
                    else if (english || plainPunctuation) apply(engine.commitRaw())
                    else selectFirst()
                }
                val punct = key.punct
                // Plain punctuation wins over the engine's mapping, and the engine maps only in
                // Chinese without direct input.
                val text = when {
                    punct == null -> key.text
                    plainPunctuation -> punct.toString()
                    chinese && !directInput -> engine.punctuate(punct)
                    else -> key.text
                }
                commitSymbol(text, pairable = !plainPunctuation && !directInput)
            }
            Key.Clear -> if (composing) apply(engine.clear())
            // While composing, shift only toggles in English, because only there does it reach the
            // engine.
            Key.Shift -> if (!composing || english) toggleShift()
            Key.Backspace -> if (composing) apply(engine.backspace()) else deleteBackward()
            is Key.Space -> {
                if (!composing) commit(" ")
                else if (chinese || japanese) apply(engine.space())
                // Other languages flush the raw letters and add the space.
                else { apply(engine.commitRaw()); commit(" ") }
            }
            is Key.Enter -> if (composing) settle() else if (!host.performEditorAction()) host.sendKey(KeyEvent.KEYCODE_ENTER)
            is Key.Symbols -> {
                if (composing) selectFirst()
                host.openSymbolPanel()
            }
            is Key.SymbolPage, is Key.NumberPage, is Key.Letters -> {
                // An expression composition survives a page switch and is not settled.
                if (composing && !expression) selectFirst()
                page = when (key) {
                    is Key.SymbolPage -> Page.SYMBOLS
                    is Key.NumberPage -> Page.NUMBERS
                    else -> Page.LETTERS
                }
                host.showKeyboard()
            }
            Key.Language -> {
                val previous = language
                switchTo(partner)
                // Swaps the pair, so pressing Language twice returns to the first language.
                partner = previous
                host.onLanguageChanged()
            }
        }
    }

    /**
     * Only sets the fields and calls neither the engine nor the host. A partner equal to the
     * language falls back to English, or to Chinese when the language is Chinese.
     */
    fun restoreLanguages(language: Language, partner: Language) {
        this.language = language
        this.partner = if (partner == language) {
            if (language == Language.CHINESE) Language.ENGLISH else Language.CHINESE
        } else partner
    }

    fun chooseLanguage(target: Language) {
        val current = language
        if (target == current) return
        // Example: from Japanese to English with keepChinese on, the partner becomes Chinese
        // rather than Japanese.
        partner = if (keepChinese && target != Language.CHINESE && current != Language.CHINESE) Language.CHINESE
        else current
        switchTo(target)
        host.onLanguageChanged()
    }

    private fun switchTo(target: Language) {
        if (target == language) return
        // A zhuyin composition is settled with its first candidate before the mode changes
        // underneath it.
        if (composing && zhuyin) selectFirst()
        val wasJapanese = japanese
        language = target
        if (engine.ready) {
            // Japanese mode is switched off before the new mode is set; applyLanguage turns it
            // back on only for Japanese.
            if (wasJapanese) apply(engine.setJapanese(false))
            applyLanguage()
        }
        host.showKeyboard()
    }

    private fun applyLanguage() {
        if (japanese) {
            apply(engine.setJapanese(true))
            return
        }
        // Non-Chinese languages other than Japanese use the engine's English mode; applyScheme
        // then clears the Chinese layout modes.
        apply(engine.setEnglishMode(!chinese))
        applyScheme()
    }

    fun onSideItem(item: String) {
        // Pinyin choices are pinned in the engine; any other side item is handled as a key.
        if (item in pinyinChoices) {
            apply(engine.pin(item))
            return
        }
        onKey(KeyboardLayout.sideKey(item))
    }

    fun forget(index: Int) {
        apply(engine.forget(index))
    }

    fun onKeyChoice(text: String) {
        // Example: "a" without nine-key acts as a Letter key. With nine-key it is pushed raw only
        // during a composition; otherwise it becomes a Text key. Its punct is set only for
        // characters in FULL_WIDTH_HINTS.
        val letter = text.singleOrNull()?.takeIf { it in 'a'..'z' }
        if (letter != null && !nineKey) {
            onKey(Key.Letter(letter))
            return
        }
        if (composing && letter != null && engine.ready) {
            apply(engine.push(letter.code))
            return
        }
        val punct = text.singleOrNull()?.takeIf { it in FULL_WIDTH_HINTS }
        onKey(Key.Text(text, punct = punct))
    }

    private fun onExpressionText(text: String) {
        // Characters the engine maps extend the expression; anything else settles it and is
        // committed as typed.
        val mapped = text.singleOrNull()?.let { engine.expressionChar(it) }
        if (mapped != null) {
            apply(engine.push(mapped.code))
            return
        }
        selectFirst()
        commit(text)
    }

    fun moveCursor(steps: Int) {
        if (steps == 0 || composing) return
        val keyCode = if (steps < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
        // Example: -3 sends DPAD_LEFT three times.
        repeat(abs(steps)) { host.sendKey(keyCode) }
    }

    /**
     * Resets local and engine state without writing to the editor. Any queued poll stops because
     * composing is now false.
     */
    fun abandon() {
        preedit = ""
        sentPreedits.clear()
        composingLost = false
        pinyinChoices = emptyList()
        expression = false
        candidates = emptyList()
        completing = false
        engine.reset()
        host.shift = ShiftState.OFF
        host.showSideItems(pinyinChoices)
        host.showComposition("", emptyList())
        if (page != Page.LETTERS) {
            page = Page.LETTERS
            host.showKeyboard()
        }
    }

    fun showNumbers() {
        if (page == Page.NUMBERS) return
        page = Page.NUMBERS
        host.showKeyboard()
    }

    /**
     * Sends the settings stored while the engine was not ready. Chinese is the engine's default
     * here, so only other languages need applyLanguage.
     */
    fun onEngineReady() {
        engine.setPrivate(privateInput)
        applyScheme()
        if (!chinese) applyLanguage()
        if (traditional) apply(engine.setTraditional(true))
        apply(engine.setOptions(options))
    }

    private fun settle() {
        // Zhuyin keys are not readable letters, so zhuyin takes a candidate; other input commits
        // its raw letters.
        if (zhuyin) selectFirst()
        else apply(engine.commitRaw())
    }

    private fun selectFirst() {
        val frame = engine.select(0)
        // Nothing selectable: commit the raw preedit instead.
        apply(if (frame.commit.isEmpty() && frame.preedit.isNotEmpty()) engine.commitRaw() else frame)
    }

    fun commitPanelText(text: String) {
        if (composing) selectFirst()
        commit(text)
    }

    private fun commit(text: String) {
        host.connection?.commitText(text, 1)
    }

    /** Commits punctuation, honoring the engine's pairing answer
     *  ("insert:<cursor from end>:<text>" or "skip:<closing text>"). */
    private fun commitSymbol(text: String, pairable: Boolean) {
        val pairing = if (pairable) engine.pairPunctuation(text, english) else null
        val connection = host.connection
        if (pairing == null || connection == null) {
            commit(text)
            return
        }
        // Example: "insert:1:()" commits "(" with the cursor after it, then ")" with cursor
        // position 0, which leaves the cursor between the two. The back count is clamped to the
        // text length.
        val parts = pairing.split(':', limit = 3)
        when (parts[0]) {
            "insert" -> {
                val inserted = parts[2]
                val back = parts[1].toInt().coerceIn(0, inserted.length)
                connection.beginBatchEdit()
                connection.commitText(inserted.dropLast(back), 1)
                connection.commitText(inserted.takeLast(back), 0)
                connection.endBatchEdit()
            }
            "skip" -> {
                val closing = parts[1]
                // If the closing text is already next, it is deleted and recommitted, which moves
                // the cursor past it instead of doubling it.
                if (connection.getTextAfterCursor(closing.length, 0)?.toString() == closing) {
                    connection.beginBatchEdit()
                    connection.deleteSurroundingText(0, closing.length)
                    connection.commitText(closing, 1)
                    connection.endBatchEdit()
                } else commit(closing)
            }
            else -> commit(text)
        }
    }

    /** Deletes an empty pair around the cursor at once, otherwise sends a plain delete. */
    private fun deleteBackward() {
        val pairing = engine.pairBackspace()
        val connection = host.connection
        // Example: a pairing of "()" with the cursor between "(" and ")" deletes both at once. Any
        // other case sends a plain delete key.
        if (pairing != null && pairing.length == 2 && connection != null &&
            connection.getTextBeforeCursor(1, 0)?.toString() == pairing.substring(0, 1) &&
            connection.getTextAfterCursor(1, 0)?.toString() == pairing.substring(1)
        ) {
            connection.deleteSurroundingText(1, 1)
            return
        }
        host.sendKey(KeyEvent.KEYCODE_DEL)
    }
}
