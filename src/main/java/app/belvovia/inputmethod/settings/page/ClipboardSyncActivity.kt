/*
 * Shows and drives clipboard sync: an enable toggle, the device name, paired and nearby devices
 * read as JSON from Native.clipboardSyncDevices, and pairing actions. Between onStart and onStop
 * the activity is a ClipboardSync listener and asks the native side to watch for devices. Pairing
 * events clear the shown code, set the status footnote and rebuild the page. showingCode and
 * status are kept in fields so they survive each rebuild, and onStop cancels a pairing that is
 * still waiting. Every native call is wrapped in runCatching, so a native failure is ignored or
 * falls back to a default instead of crashing the page.
 */
package app.belvovia.inputmethod.settings.page

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.text.format.DateUtils
import android.view.View
import android.widget.EditText
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.clipboard.sync.ClipboardSync
import app.belvovia.inputmethod.core.Native
import org.json.JSONObject

/**
 * Clipboard synchronisation.
 *
 * Listens for [ClipboardSync]'s events while it is started.
 */
class ClipboardSyncActivity : PageActivity(), ClipboardSync.Listener {

    override val title = R.string.page_clipboard_sync

    /** The pairing code this device shows, while it waits for a peer to enter it. */
    private var showingCode: String? = null

    /** Outcome of the last pairing action, shown as a footnote. */
    private var status: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        ClipboardSync.apply(this)
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        ClipboardSync.addListener(this)
        // Applied again on each start so sync follows the preferences as they are now, then
        // watching begins before the first rebuild lists devices.
        ClipboardSync.apply(this)
        runCatching { Native.clipboardSyncWatch(true) }
        rebuild()
    }

    override fun onStop() {
        ClipboardSync.removeListener(this)
        runCatching { Native.clipboardSyncWatch(false) }
        // Leaving the page cancels a pairing that is still showing its code.
        if (showingCode != null) {
            runCatching { Native.clipboardSyncCancelPairing() }
            // Cleared so that coming back to the page does not show a code that is no longer
            // valid.
            showingCode = null
        }
        super.onStop()
    }

    /**
     * Unknown event types are ignored; "nearby" only refreshes the lists, while the pairing
     * outcomes also reset the shown code and set the footnote.
     */
    override fun onSyncEvent(type: String, event: JSONObject) {
        when (type) {
            "paired" -> {
                showingCode = null
                // optString yields an empty string when the event has no name.
                status = getString(R.string.sync_paired_ok, event.optString("name"))
                rebuild()
            }
            "pair_failed" -> {
                showingCode = null
                status = getString(R.string.sync_pair_failed)
                rebuild()
            }
            "nearby" -> rebuild()
        }
    }

    override fun content(): List<View> {
        val enabled = ClipboardSync.enabled(this)
        val groups = mutableListOf<View>(
            ui.group(null, arrayOf(
                ui.toggle(R.string.sync_enabled_title, R.string.sync_enabled_note, enabled) { checked ->
                    prefs.edit().putBoolean(ClipboardSync.KEY_ENABLED, checked).apply()
                    // Applying after the write starts or stops sync per the new value; watching is
                    // resumed only when sync is turned on.
                    ClipboardSync.apply(this)
                    if (checked) runCatching { Native.clipboardSyncWatch(true) }
                    rebuild()
                },
                ui.toggle(
                    R.string.sync_neon_title,
                    R.string.sync_neon_note,
                    ClipboardSync.neonEnabled(this),
                ) { checked ->
                    prefs.edit().putBoolean(ClipboardSync.KEY_NEON, checked).apply()
                },
            )),
        )
        // With sync off, only the two toggles are shown; the status, device and pairing groups are
        // skipped.
        if (!enabled) return groups

        status?.let { groups += ui.footnote(it) }

        groups += ui.group(R.string.sync_this_device, arrayOf(
            ui.input(
                R.string.sync_device_name,
                ClipboardSync.deviceName(this),
                prefs.getString(ClipboardSync.KEY_DEVICE_NAME, "") ?: "",
                false,
            ) { text ->
                prefs.edit().putString(ClipboardSync.KEY_DEVICE_NAME, text.trim()).apply()
                // Restart so the trimmed name takes effect, then resume watching because the
                // restart may have dropped it.
                ClipboardSync.restart(this)
                runCatching { Native.clipboardSyncWatch(true) }
                rebuild()
            },
        ))

        // When the native call fails or returns null, devices is null, no paired group is added
        // and the nearby group shows its empty note.
        val devices = runCatching { Native.clipboardSyncDevices() }.getOrNull()?.let { JSONObject(it) }
        val paired = devices?.optJSONArray("peers")
        val nearby = devices?.optJSONArray("nearby")
        val knownIds = HashSet<String>()

        // The paired group is added only when there is at least one peer.
        if (paired != null && paired.length() > 0) {
            val rows = mutableListOf<View>()
            for (i in 0 until paired.length()) {
                val peer = paired.getJSONObject(i)
                val id = peer.getString("id")
                // Ids are collected here so the nearby loop below can skip already paired devices.
                knownIds += id
                rows += ui.row(peer.getString("name"), peerState(peer)).apply {
                    setOnClickListener { confirmUnpair(id, peer.getString("name")) }
                }
            }
            groups += ui.group(getString(R.string.sync_paired), rows)
        }

        // Nearby devices that are already paired are listed only once, above.
        val discovered = mutableListOf<View>()
        nearby?.let {
            for (i in 0 until it.length()) {
                val device = it.getJSONObject(i)
                // For example, a device with id "a" in both peers and nearby appears only under
                // paired, where tapping it offers unpairing rather than pairing.
                if (device.getString("id") in knownIds) continue
                val address = device.getString("address")
                discovered += ui.row(device.getString("name"), device.optString("model")).apply {
                    // Tapping a nearby device goes straight to code entry for its address.
                    setOnClickListener { askCode(address) }
                }
            }
        }
        groups += ui.group(
            getString(R.string.sync_nearby),
            discovered,
            getString(R.string.sync_none_nearby).takeIf { discovered.isEmpty() },
        )

        groups += ui.group(getString(R.string.sync_pairing), listOf(
            ui.action(R.string.sync_show_code, showingCode) {
                // Null if the native call fails, so the action then shows no code and no hint.
                showingCode = runCatching { Native.clipboardSyncBeginPairing() }.getOrNull()
                status = null
                rebuild()
            },
            ui.action(R.string.sync_enter_address, null) { askAddress() },
        ), showingCode?.let { getString(R.string.sync_code_hint) })

        return groups
    }

    /**
     * Maps a peer's status field to a label; any status other than connected or unreachable,
     * including a missing one, reads as connecting.
     */
    private fun peerState(peer: JSONObject): String = when (peer.optString("status")) {
        "connected" -> getString(R.string.sync_connected)
        "unreachable" -> {
            // Zero, or a missing last_seen, means the peer was never seen, so the plain
            // unreachable label is used.
            val seen = peer.optLong("last_seen", 0)
            if (seen > 0) {
                // Example: last seen 30 seconds ago gives the just-now text; last seen 5 minutes
                // ago gives a relative span from DateUtils.
                val since = if (System.currentTimeMillis() - seen < DateUtils.MINUTE_IN_MILLIS) {
                    getString(R.string.sync_just_now)
                } else {
                    DateUtils.getRelativeTimeSpanString(seen)
                }
                getString(R.string.sync_unreachable_since, since)
            } else {
                getString(R.string.sync_unreachable)
            }
        }
        else -> getString(R.string.sync_connecting)
    }

    /**
     * Single-line text field used as the body of the address and code dialogs.
     */
    private fun field(hint: Int, inputType: Int, value: String = ""): EditText = EditText(this).apply {
        setHint(hint)
        this.inputType = inputType
        setText(value)
        setSingleLine(true)
    }

    /**
     * The typed address is passed on to askCode, so pairing by address uses the same code step as
     * tapping a nearby device.
     */
    private fun askAddress() {
        val input = field(R.string.sync_address, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        AlertDialog.Builder(this)
            .setTitle(R.string.sync_enter_address)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> askCode(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun askCode(address: String) {
        val input = field(R.string.sync_code, InputType.TYPE_CLASS_NUMBER)
        AlertDialog.Builder(this)
            .setTitle(R.string.sync_pair)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val ok = runCatching { Native.clipboardSyncJoin(address, input.text.toString()) }.getOrDefault(false)
                // Success only clears the footnote; the final outcome comes later through the
                // paired or pair_failed event.
                status = if (ok) null else getString(R.string.sync_bad_address)
                rebuild()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmUnpair(id: String, name: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.sync_unpair_title, name))
            .setPositiveButton(R.string.sync_unpair) { _, _ ->
                runCatching { Native.clipboardSyncUnpair(id) }
                // Rebuild to refresh the peer list; an unpair error is ignored and the peer simply
                // stays listed.
                rebuild()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
