/*
 * Controls device-to-device clipboard sharing run by the native core. apply and restart bring the
 * synchronizer in line with the enabled setting. start launches the core, advertises its id and
 * port over NSD, and spawns a poller thread. The poller turns each JSON event into a clipboard
 * write when text has finished arriving, and passes every event to listeners on the main thread.
 * lastReceived is shared with ClipboardWatcher so that incoming text is not echoed back.
 */
package app.belvovia.inputmethod.clipboard.sync

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.belvovia.inputmethod.core.Native
import app.belvovia.inputmethod.core.store.ClipboardStore
import app.belvovia.inputmethod.settings.Settings
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Opt-in clipboard sharing between devices.
 *
 * The native core does the syncing; this object starts and stops it, advertises it
 * over NSD and puts received text on the system clipboard.
 */
object ClipboardSync {

    const val KEY_ENABLED = "clipboard_sync"
    const val KEY_DEVICE_NAME = "clipboard_device_name"

    /**
     * Read only by neonEnabled here, and it defaults to true.
     */
    const val KEY_NEON = "clipboard_sync_neon"

    fun neonEnabled(context: Context): Boolean =
        Settings.preferences(context).getBoolean(KEY_NEON, true)

    /** Timeout passed to each `clipboardSyncPoll` call. */
    private const val POLL_MILLIS = 500

    private val main = Handler(Looper.getMainLooper())
    /**
     * Insertion-ordered. Notification iterates over a copy, so a listener may remove itself inside
     * its callback.
     */
    private val listeners = LinkedHashSet<Listener>()

    /**
     * Identifies the live polling thread. stop clears it so that an older thread stops at its next
     * loop check. Volatile, so the polling thread sees that.
     */
    @Volatile
    private var poller: Thread? = null

    /** The text most recently written to the clipboard from a remote device. */
    @Volatile
    var lastReceived: String? = null
        private set

    /**
     * Set only when the core reported its sync info at start.
     */
    private var discovery: NsdDiscovery? = null

    /** True while a synchronizer is serving. Volatile, as the polling thread reads it. */
    @Volatile
    var isRunning = false
        private set

    fun enabled(context: Context): Boolean =
        Settings.preferences(context).getBoolean(KEY_ENABLED, false)

    /** Observe sync events. */
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** The name other devices see this one by. Falls back to the core's default name. */
    fun deviceName(context: Context): String {
        // A blank or whitespace-only saved name falls back to the core's name.
        val saved = Settings.preferences(context).getString(KEY_DEVICE_NAME, "").orEmpty().trim()
        if (saved.isNotEmpty()) return saved
        // Only the first locale's language is checked, so any Chinese variant counts.
        val chinese = context.resources.configuration.locales[0].language == "zh"
        // Any failure in the core yields an empty name.
        return runCatching { Native.clipboardSyncDefaultName(ClipboardStore.userDir(context), chinese) }
            .getOrNull().orEmpty()
    }

    /** Start or stop the synchronizer so it matches the current setting. */
    fun apply(context: Context) {
        val app = context.applicationContext
        // When the setting and the running state already agree, nothing happens.
        when {
            enabled(app) && !isRunning -> start(app)
            !enabled(app) && isRunning -> stop()
        }
    }

    /**
     * Restart so a changed name, model or history limit reaches the running
     * instance.
     */
    fun restart(context: Context) {
        // The singleton keeps only the application context.
        val app = context.applicationContext
        stop()
        if (enabled(app)) start(app)
    }

    private fun start(context: Context) {
        // The history limit is read only here, which is why a changed limit needs restart.
        val history = Settings.load(context).clipboardLimit

        val started = runCatching {
            Native.clipboardSyncStart(
                ClipboardStore.userDir(context),
                deviceName(context),
                Build.MODEL.orEmpty(),
                history,
            )
        }.getOrDefault(false)

        // A false result or an exception leaves sync stopped, with no discovery and no poller.
        if (!started) return
        isRunning = true

        // When info is unavailable, sync still runs but is not advertised over NSD.
        val info = runCatching { Native.clipboardSyncInfo() }.getOrNull()
            ?.let { JSONObject(it) }
        if (info != null) {
            discovery = NsdDiscovery(context, info.getString("id")).apply {
                start(deviceName(context), Build.MODEL.orEmpty(), info.getInt("port"))
            }
        }

        // A daemon thread does not keep the process alive. It starts only once poller holds it,
        // since the loop runs while poller is this thread.
        poller = thread(start = false, name = "belvovia-clipboard-sync", isDaemon = true) { poll(context) }
        poller?.start()
    }

    private fun stop() {
        // These flags are cleared before the core stops, so the poll loop exits once its current
        // call returns, after at most about 500 ms.
        isRunning = false
        poller = null
        runCatching { Native.clipboardSyncStop() }
        discovery?.stop()
        discovery = null
    }

    /**
     * Tells the running synchronizer that the local clipboard history changed.
     */
    fun changed() {
        // This is a no-op while stopped, so callers such as the watcher can call it
        // unconditionally.
        if (isRunning) runCatching { Native.clipboardSyncChanged() }
    }

    private fun poll(context: Context) {
        val self = Thread.currentThread()
        // The identity check makes an old thread exit even after restart sets isRunning true again
        // for a new poller.
        while (isRunning && poller === self) {
            val raw = runCatching { Native.clipboardSyncPoll(POLL_MILLIS) }
                .getOrNull() ?: continue
            val event = runCatching { JSONObject(raw) }.getOrNull() ?: continue
            val type = event.optString("type")

            // Only finished events that carry text touch the clipboard. All event types still
            // reach listeners.
            if (type == "finished" && !event.isNull("text")) {
                putOnClipboard(context, event.getString("text"))
            }

            // Listeners are told on the main thread.
            main.post {
                for (listener in listeners.toList()) listener.onSyncEvent(type, event)
            }
        }
    }

    /**
     * Runs on the poller thread. lastReceived is volatile, so the watcher on the main thread sees
     * it.
     */
    private fun putOnClipboard(context: Context, text: String) {
        // Recorded before it is written, because writing raises the change event this
        // app is listening to.
        lastReceived = text
        // A missing manager or a rejected write only loses this one clip.
        main.post {
            // The clipboard write happens on the main thread. The watcher then captures it,
            // matches lastReceived and skips storing it.
            @Suppress("TooGenericExceptionCaught")
            try {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("Belvovia", text))
            } catch (_: Throwable) {}
        }
    }

    /** One call back per event, on the main thread. */
    interface Listener {
        fun onSyncEvent(type: String, event: JSONObject)
    }
}
