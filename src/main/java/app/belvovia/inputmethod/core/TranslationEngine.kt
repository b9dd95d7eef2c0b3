package app.belvovia.inputmethod.core

import android.content.Context
import android.os.Handler
import android.os.Looper

import app.belvovia.inputmethod.cloud.CloudConfig
import app.belvovia.inputmethod.settings.Settings

import kotlin.concurrent.thread

/**
 * One native text-translation session. The native handle is created on a
 * background thread and handed to the main thread, where [onReady] reports
 * whether creation succeeded.
 */
class TranslationEngine(context: Context, private val onReady: (Boolean) -> Unit) {
    /**
     * Posting through this main-looper handler puts every write of handle and closed, and the
     * onReady call, on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Native session handle; 0 while not loaded or after close.
    private var handle = 0L

    // Set by close(); a handle that arrives afterwards is destroyed instead of kept.
    private var closed = false

    init {
        // Only the application context reaches the loader thread, so the caller's context isn't
        // held while data loads.
        val app = context.applicationContext
        val locale = Settings.learningLanguage(app)
        thread(name = "belvovia-translation-load") {
            val data = BundledData.ensure(app)
            val created = Native.createTranslation(data.path, Engine.userDir(app).path, locale)
            // Never surface a session that close() already discarded.
            handler.post {
                // If close() ran before loading finished, the new session is destroyed and onReady
                // is never called.
                if (closed) {
                    Native.destroy(created)
                } else {
                    handle = created
                    // A zero handle reports failure; translate() then returns false and poll()
                    // returns null.
                    onReady(created != 0L)
                }
            }
        }
    }

    /**
     * Starts a translation of [text] with the cloud settings [cloud]. Returns
     * false when there is no session, the cloud config isn't ready, or the
     * native side rejects the request.
     */
    fun translate(cloud: CloudConfig, text: String): Boolean {
        val h = handle
        // Short-circuits: a rejected setCloud skips the translate call.
        return h != 0L && cloud.ready &&
            Native.setCloud(h, cloud.toJson()) &&
            Native.translate(h, text)
    }

    /** Polls the native session for a result; null without a session. */
    fun poll(): String? = if (handle != 0L) Native.pollTranslation(handle) else null

    /** Discard the session. */
    fun close() {
        closed = true
        // Destroys only a live handle; after the reset to 0, a second close() is a no-op.
        if (handle != 0L) Native.destroy(handle)
        handle = 0L
    }
}
