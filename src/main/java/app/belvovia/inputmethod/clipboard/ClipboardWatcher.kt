/*
 * Records new system clipboard content into the clipboard store and tells the sync layer about it.
 * start registers a listener that calls capture on every primary-clip change. capture reloads
 * settings, skips sensitive clips and clips it has already seen, and then takes one of two paths.
 * Images are read on a worker thread under a size cap. Text is stored only when it did not just
 * arrive from a peer. onChanged runs after either path finishes.
 */
package app.belvovia.inputmethod.clipboard

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.belvovia.inputmethod.clipboard.sync.ClipboardSync
import app.belvovia.inputmethod.core.store.ClipboardStore
import app.belvovia.inputmethod.settings.Settings
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.concurrent.thread

/**
 * Watches the system clipboard and hands new entries to the store.
 */
class ClipboardWatcher(private val context: Context) {

    /**
     * The manager may be null, so every use is null-safe and capture returns early when no clip
     * can be read.
     */
    private val manager = context.getSystemService(ClipboardManager::class.java)
    private val main = Handler(Looper.getMainLooper())

    /** Called on the main thread after a clip was captured. */
    var onChanged: (() -> Unit)? = null

    /**
     * Kept as a field so that stop removes the same instance that start added.
     */
    private val listener = ClipboardManager.OnPrimaryClipChangedListener { capture() }

    fun start() {
        manager?.addPrimaryClipChangedListener(listener)
    }

    fun stop() {
        manager?.removePrimaryClipChangedListener(listener)
    }

    @Suppress("TooGenericExceptionCaught")
    fun capture() {
        // Settings are loaded on each capture, so turning recording off takes effect at the next
        // clip.
        val settings = Settings.load(context)
        if (!settings.recordClipboard) return
        // Any failure to read the clip counts as nothing to record.
        val clip = try { manager?.primaryClip } catch (_: Throwable) { null }
        if (clip == null || clip.itemCount == 0) return
        // Short-circuit order matters: a sensitive clip returns before firstSeen runs, so its
        // timestamp is never stored.
        if (sensitive(clip.description) || !firstSeen(clip.description.timestamp)) return

        // Only the first item of a multi-item clip is considered.
        val item = clip.getItemAt(0)
        val uri = item.uri
        // A failed type lookup counts as no type.
        val mime = uri?.let { try { context.contentResolver.getType(it) } catch (_: Throwable) { null } }
        // A URI without a resolvable image type falls through to the text path.
        if (uri != null && mime != null && mime.startsWith("image/")) {
            // Images are read off the main thread.
            thread(name = "belvovia-clipboard-image") {
                val bytes = try {
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        // Read at most one byte past the cap so an oversized clip is rejected
                        // without first being swallowed whole.
                        val buffer = stream.readNBytesCompat(MAX_IMAGE_BYTES + 1)
                        // With the 10 MiB cap of 10,485,760 bytes, a full 10,485,761-byte read
                        // yields null and the thread stores nothing.
                        if (buffer.size <= MAX_IMAGE_BYTES) buffer else null
                    }
                } catch (_: Throwable) { null } ?: return@thread

                ClipboardStore.addImage(context, bytes, ClipboardImageProvider.extensionOf(mime), settings.clipboardLimit)
                ClipboardSync.changed()
                // Posted to the main thread because this code runs on the image thread.
                main.post { onChanged?.invoke() }
            }
            // Returning here keeps the item's text from also being stored.
            return
        }
        // An item with no text ends capture without calling onChanged.
        val text = item.text?.toString() ?: return

        // Text just received from a peer is not stored or announced again.
        if (text != ClipboardSync.lastReceived) {
            ClipboardStore.add(context, text, settings.clipboardLimit)
            ClipboardSync.changed()
        }
        // onChanged still fires for text received from a peer, so observers refresh either way.
        onChanged?.invoke()
    }

    /**
     * Reads up to [limit] bytes without relying on `InputStream.readNBytes`.
     */
    private fun InputStream.readNBytesCompat(limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        var total = 0
        // Each read requests min(64 KiB, remaining bytes). For a limit of 10,485,761, 160 full
        // chunks make 10,485,760 bytes and then a single byte is read; end of stream (-1) stops
        // the loop early.
        while (total < limit) {
            val read = read(chunk, 0, minOf(chunk.size, limit - total))
            if (read < 0) break
            out.write(chunk, 0, read)
            total += read
        }
        return out.toByteArray()
    }

    /**
     * [ClipDescription.getTimestamp] only moves when the clip data is replaced, so it identifies a
     * clip better than the text does — and records two identical strings copied minutes apart.
     */
    private fun firstSeen(timestamp: Long): Boolean {
        val prefs = context.getSharedPreferences("clipboard", Context.MODE_PRIVATE)
        // Only the most recent timestamp is kept, so each new clip overwrites it.
        if (prefs.getLong(LAST_SEEN, 0) == timestamp) return false
        prefs.edit().putLong(LAST_SEEN, timestamp).apply()
        return true
    }

    /**
     * Respects the Android content-sensitivity hint when a provider sets it.
     */
    private fun sensitive(description: ClipDescription): Boolean {
        // EXTRA_IS_SENSITIVE exists from API 33, so older devices always report not sensitive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val extras = description.extras
            if (extras != null && extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE)) {
                return true
            }
        }
        return false
    }

    private companion object {
        const val LAST_SEEN = "last_seen_timestamp"

        /** Largest clipboard image that is stored. */
        const val MAX_IMAGE_BYTES = 10 * 1024 * 1024
    }
}
