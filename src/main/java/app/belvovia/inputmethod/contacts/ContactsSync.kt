package app.belvovia.inputmethod.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import app.belvovia.inputmethod.core.AppLog
import app.belvovia.inputmethod.core.Engine
import app.belvovia.inputmethod.settings.Settings
import org.json.JSONArray
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Pushes the device address book into the [Engine] so completion can match
 * contact names and, if enabled, their phones and emails.
 *
 * [sync] clears the engine's contacts when the feature is off or the
 * permission is missing. While enabled, an observer re-reads when the address
 * book changes. Reads run off the main thread.
 */
class ContactsSync(private val context: Context, private val engine: Engine) {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Pair of (enabled and granted, details) last acted on. It is null until the first sync, so
     * that call always proceeds.
     */
    private var applied: Pair<Boolean, Boolean>? = null
    private var emptyAt: Long? = null
    /**
     * Bumped by every acting sync. A background read whose number no longer matches is discarded.
     */
    private var generation = 0
    private var observing = false

    /** A reload 2 s after the last change, so a burst of writes triggers one read. */
    private val reload = Runnable { sync(force = true) }
    private val observer = object : ContentObserver(main) {
        override fun onChange(selfChange: Boolean) {
            // Each change restarts the timer, so the reload fires 2000 ms after the last change.
            main.removeCallbacks(reload)
            main.postDelayed(reload, RELOAD_DELAY_MS)
        }
    }

    /**
     * Apply the user's contact preferences. [force] re-reads even when the
     * flags are unchanged.
     */
    fun sync(settings: Settings = Settings.load(context), force: Boolean = false) {
        // Returns before recording [applied], so a later call once the engine is ready still acts.
        if (!engine.ready) return
        val wanted = settings.contacts && granted(context)
        val desired = wanted to settings.contactDetails
        if (!force && desired == applied) return
        applied = desired
        // Bumped on disable too, so a read still in flight cannot repopulate cleared contacts.
        val thisGeneration = ++generation
        if (!wanted) {
            emptyAt = null
            stopObserving()
            engine.setContacts("[]", false)
            return
        }
        // Registered before the read starts, so a change made during the read schedules another
        // reload.
        startObserving()
        thread(name = "belvovia-contacts") {
            // On failure nothing changes, and the engine keeps its previous contacts.
            val json = try { read(context) } catch (error: Throwable) {
                AppLog.warn("contacts read failed: $error")
                return@thread
            }
            main.post {
                if (thisGeneration != generation) return@post // raced by a newer sync
                // Uses the details flag captured when this sync started.
                val names = engine.setContacts(json, settings.contactDetails)
                // Remember an empty result so retryIfEmpty can read again.
                emptyAt = if (json == "[]") SystemClock.uptimeMillis() else null
                AppLog.info("contacts synced: $names names")
            }
        }
    }

    /** Re-reads once if the last read came back empty at least [RETRY_MS] ago. */
    fun retryIfEmpty() {
        val emptyAt = emptyAt ?: return
        if (SystemClock.uptimeMillis() - emptyAt < RETRY_MS) return
        // Cleared first, so each empty result triggers one retry. The forced sync sets it again if
        // the read is still empty.
        this.emptyAt = null
        sync(force = true)
    }

    /** Detach the observer and drop any pending reload. */
    fun stop() {
        stopObserving()
        main.removeCallbacks(reload)
    }

    private fun startObserving() {
        // Prevents registering the same observer twice.
        if (observing) return
        context.contentResolver.registerContentObserver(
            ContactsContract.Contacts.CONTENT_URI,
            /* notifyForDescendants */ true,
            observer,
        )
        observing = true
    }

    private fun stopObserving() {
        if (!observing) return
        context.contentResolver.unregisterContentObserver(observer)
        observing = false
    }

    companion object {
        private const val RELOAD_DELAY_MS = 2000L
        private const val RETRY_MS = 1000L

        /** Whether `READ_CONTACTS` is granted. */
        fun granted(context: Context): Boolean =
            context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED

        /**
         * `[{name, details}]` — one entry per contact with a non-empty name.
         * Details are the contact's phones, stripped of spaces, dashes and
         * parentheses, followed by its trimmed emails, without duplicates.
         */
        private fun read(context: Context): String {
            val resolver = context.contentResolver
            // LinkedHashMap keeps the cursor's order in the output.
            val names = LinkedHashMap<Long, String>()
            resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY),
                null, null, null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Contacts with a blank name are dropped along with their phones and emails.
                    val name = cursor.getString(1)?.trim().orEmpty()
                    if (name.isNotEmpty()) names[cursor.getLong(0)] = name
                }
            }
            val phones = HashMap<Long, MutableList<String>>()
            val emails = HashMap<Long, MutableList<String>>()
            resolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1),
                "${ContactsContract.Data.MIMETYPE} IN (?, ?)", phoneEmailMimes, null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val value = cursor.getString(2)?.trim().orEmpty()
                    if (value.isEmpty()) continue
                    val id = cursor.getLong(0)
                    // The selection admits only phone and email rows, so anything not a phone is
                    // an email.
                    if (cursor.getString(1) == ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) {
                        // "+1 (555) 123-4567" becomes "+15551234567".
                        phones.getOrPut(id) { mutableListOf() }.add(value.filterNot { it in " -()" })
                    } else {
                        emails.getOrPut(id) { mutableListOf() }.add(value)
                    }
                }
            }
            val out = JSONArray()
            for ((id, name) in names) {
                val entry = JSONObject().put("name", name)
                val detailsJson = JSONArray()
                // Phones come before emails, and distinct keeps the first copy. A contact with
                // neither gets an empty array.
                listOfNotNull(phones[id], emails[id])
                    .flatten()
                    .distinct()
                    .forEach(detailsJson::put)
                entry.put("details", detailsJson)
                out.put(entry)
            }
            return out.toString()
        }

        private val phoneEmailMimes = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        )
    }
}
