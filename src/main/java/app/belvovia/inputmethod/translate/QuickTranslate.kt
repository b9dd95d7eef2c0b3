package app.belvovia.inputmethod.translate

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.inputmethod.InputConnection
import app.belvovia.inputmethod.core.Engine

/**
 * The small piece of translation behaviour outside the bar itself: wait for the
 * user to stop typing, send the source text to the engine for translation, then
 * show the result as composing text in the app below.
 */
class QuickTranslate(private val engine: Engine, private val output: () -> InputConnection?) {

    var bar: TranslateBar? = null

    private val handler = Handler(Looper.getMainLooper())
    private var source = ""
    private var sentAt = 0L

    /**
     * Every source change cancels the pending send, the poll and the engine's translation first,
     * so a late reply for older text never reaches the output.
     */
    fun onSource(text: String) {
        stop()
        source = text
        show(null)
        if (text.isEmpty()) {
            // An empty source clears whatever translation was composed in the app.
            output()?.setComposingText("", 1)
            return
        }
        // This is restarted on each change, so the engine is asked only after 450 ms without
        // typing.
        handler.postDelayed(send, DEBOUNCE_MS)
    }

    private val send = Runnable {
        if (engine.translate(source)) {
            // Uptime, not wall time, so a clock change cannot shorten or stretch the deadline.
            sentAt = SystemClock.uptimeMillis()
            show("翻译中…")
            handler.postDelayed(poll, POLL_MS)
        } else {
            show("翻译失败", failed = true)
        }
    }

    private val poll: Runnable = Runnable {
        val result = engine.pollTranslation()
        when {
            // Still waiting: poll again until the give-up deadline.
            result == null && SystemClock.uptimeMillis() - sentAt <= GIVE_UP_MS -> handler.postDelayed(poll, POLL_MS)

            // No reply within the deadline.
            result == null -> show("没有回应", failed = true)

            // An empty reply is a failure and leaves the page untouched.
            result.isEmpty() -> show("翻译失败", failed = true)

            else -> {
                show(null)
                // Composing text replaces the previous result instead of appending to it.
                output()?.setComposingText(result, 1)
            }
        }
    }

    private fun show(status: String?, failed: Boolean = false) {
        bar?.status = status
        bar?.failed = failed
    }

    /** Cancel in-flight work without touching the output connection. */
    private fun stop() {
        handler.removeCallbacks(send)
        handler.removeCallbacks(poll)
        engine.cancelTranslation()
    }

    /** Commit the translation and stop listening for anything more. */
    fun finish() { stop(); output()?.finishComposingText(); bar = null }

    /** Abandon it entirely, leaving the page as it was before. */
    fun discard() { stop(); output()?.apply { setComposingText("", 1); finishComposingText() }; bar = null }

    private companion object {
        const val DEBOUNCE_MS = 450L
        const val POLL_MS = 100L
        /**
         * 15 000 ms of polling every 100 ms allows about 150 polls before giving up.
         */
        const val GIVE_UP_MS = 15_000L
    }
}
