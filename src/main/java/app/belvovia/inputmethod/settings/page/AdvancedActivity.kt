/*
 * Runs the advanced settings page, which exports learned data to a zip, clears learned habits or
 * vocabulary, and exports or shares logs. A save location comes from the system document picker.
 * Its result returns to onActivityResult, where one of two request codes picks either log packing
 * or the learning-data zip. Slow work runs on named background threads and reports back through
 * runOnUiThread, doing nothing if the activity is already destroyed. The exporting flag is shared
 * by content() and the export path, so the row label changes and repeat taps are ignored while a
 * zip is written.
 */
package app.belvovia.inputmethod.settings.page

import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Toast
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.core.AppLog
import app.belvovia.inputmethod.core.Engine
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread

class AdvancedActivity : PageActivity() {
    override val title = R.string.page_advanced

    /**
     * True from the start of a data export until its worker posts back; content() reads it for the
     * row value and to ignore taps, so each change is followed by rebuild().
     */
    private var exporting = false

    override fun content(): List<View> =
        listOf(
            ui.group(
                title = null,
                rows = arrayOf(
                    ui.action(
                        R.string.export_title,
                        value = getString(if (exporting) R.string.export_running else R.string.export_value),
                    ) { if (!exporting) pickTarget() },
                ),
                footer = R.string.export_note,
            ),
            ui.group(
                title = null,
                rows = arrayOf(
                    ui.action(R.string.clear_learning_title, null, ui.colors.danger) { chooseParts() },
                ),
                footer = R.string.clear_learning_note,
            ),
            ui.group(
                title = R.string.logs_section,
                rows = arrayOf(
                    ui.action(R.string.logs_export_title, null) { chooseLogTarget() },
                    ui.toggle(R.string.logs_verbose_title, R.string.logs_verbose_note, AppLog.verbose(this)) {
                        AppLog.setVerbose(this, it)
                    },
                ),
                footer = R.string.logs_export_note,
            ),
        )

    /**
     * Asks the system for a place to create the zip; the chosen uri comes back
     * in [onActivityResult] under the given request code.
     */
    private fun pickTarget(request: Int = CREATE_ZIP) {
        // The request code only decides the suggested file name; the current LocalDate in ISO form
        // is appended before the .zip extension.
        val name = if (request == PACK_LOGS) "belvovia-logs" else "belvovia-data"
        startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, "$name-${LocalDate.now()}.zip"),
            request,
        )
    }

    @Deprecated("Activity 的老接口，这页没有别的结果要收")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker can return no data, so a missing uri ends here before the result code
        // is checked.
        val target = data?.data ?: return
        if (resultCode != RESULT_OK) return
        if (requestCode == PACK_LOGS) {
            packLogs(target)
            return
        }
        if (requestCode != CREATE_ZIP) return
        // The engine is flushed and the file list is taken on the UI thread before the worker
        // starts, so the worker only reads the list it is given.
        Engine.flushAll()
        val files = Engine.learningFiles(this)
        exporting = true
        rebuild()
        thread(name = "belvovia-export") {
            // runCatching turns any failure in writeZip, including a stream that cannot be opened,
            // into the failure message; on success the entry count goes into the done message.
            val written = runCatching { writeZip(target, files) }
            val message =
                written.fold(
                    onSuccess = { getString(R.string.export_done, it) },
                    onFailure = { getString(R.string.export_failed) },
                )
            runOnUiThread {
                // The worker can finish after the page is closed, so a destroyed activity is left
                // untouched; exporting then stays true only on that dead instance.
                if (isDestroyed) return@runOnUiThread
                exporting = false
                rebuild()
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun chooseLogTarget() {
        AlertDialog.Builder(this)
            .setTitle(R.string.logs_export_title)
            .setItems(
                arrayOf(getString(R.string.logs_send), getString(R.string.logs_save)),
            ) { _, which ->
                // Slot 0 shares a packed file, slot 1 saves to a user-chosen place.
                if (which == 0) shareLogs() else pickTarget(PACK_LOGS)
            }.show()
    }

    private fun shareLogs() {
        thread(name = "belvovia-logs") {
            val file = runCatching { LogPack.forSharing(this, "belvovia-logs-${LocalDate.now()}.zip") }
            file.exceptionOrNull()?.let {
                AppLog.error("log export failed: ${Log.getStackTraceString(it)}")
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                val packed = file.getOrNull()
                // getOrNull is also null on failure, so isFailure is checked first; a null after
                // that means forSharing succeeded but returned nothing to pack.
                if (file.isFailure) {
                    Toast.makeText(this, R.string.export_failed, Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                if (packed == null) {
                    Toast.makeText(this, R.string.logs_export_empty, Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                val uri = LogShareProvider.uriOf(packed)
                val send =
                    Intent(Intent.ACTION_SEND)
                        .setType("application/zip")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The clip data is set along with the read-permission flag, so the grant covers
                // the uri for whichever app is picked in the chooser.
                send.clipData = ClipData.newRawUri(packed.name, uri)
                startActivity(Intent.createChooser(send, getString(R.string.logs_send)))
            }
        }
    }

    private fun packLogs(target: Uri) {
        thread(name = "belvovia-logs") {
            val written = runCatching { LogPack.save(this, target) }
            // The let block always yields a non-null string, so the elvis branch runs only when
            // there was no exception and getOrThrow cannot throw there; a count of zero shows the
            // empty message.
            val message =
                written.exceptionOrNull()?.let {
                    AppLog.error("log export failed: ${Log.getStackTraceString(it)}")
                    getString(R.string.export_failed)
                } ?: written.getOrThrow().let { count ->
                    if (count == 0) getString(R.string.logs_export_empty)
                    else getString(R.string.logs_export_done, count)
                }
            runOnUiThread {
                if (!isDestroyed) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun writeZip(
        target: Uri,
        files: List<Pair<String, File>>,
    ): Int {
        // Mode "wt" opens the chosen document for writing and truncates it, so an existing file is
        // replaced, not appended to; a null stream becomes an exception via error().
        val stream =
            contentResolver.openOutputStream(target, "wt")
                ?: error("打不开导出位置")
        var written = 0
        ZipOutputStream(stream).use { zip ->
            for ((entry, file) in files) {
                // A file that cannot be read is skipped without failing the export, so the count
                // can be lower than files.size; for example, three files with one unreadable give
                // 2.
                val bytes = runCatching { file.readBytes() }.getOrNull() ?: continue
                zip.putNextEntry(
                    ZipEntry(entry).apply {
                        // Keep the file's own mtime.
                        time = file.lastModified()
                    },
                )
                zip.write(bytes)
                zip.closeEntry()
                written++
            }
        }
        return written
    }

    /**
     * Lets the user pick which parts of the learned data to clear, then asks
     * for confirmation if at least one part is picked.
     */
    private fun chooseParts() {
        // Both parts start checked, and the listener writes into this same array that the positive
        // button reads; index 0 is habits and index 1 is vocabulary, matching the item order.
        val picked = booleanArrayOf(true, true)
        AlertDialog.Builder(this)
            .setTitle(R.string.clear_learning_title)
            .setMultiChoiceItems(
                arrayOf(getString(R.string.clear_habits), getString(R.string.clear_vocabulary)),
                picked,
            ) { _, which, checked -> picked[which] = checked }
            .setPositiveButton(R.string.clear_next) { _, _ ->
                if (picked.any { it }) confirm(picked[0], picked[1])
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirm(
        habits: Boolean,
        vocabulary: Boolean,
    ) {
        // Only the picked parts are named and joined; chooseParts calls this only when at least
        // one is true, so the list is never empty.
        val names =
            arrayOf(
                if (habits) getString(R.string.clear_habits_short) else null,
                if (vocabulary) getString(R.string.clear_vocabulary_short) else null,
            ).filterNotNull().joinToString("和")
        // getButton returns the button only after show(), which is why the danger colour is
        // applied at the end of the chain.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.clear_confirm, names))
            .setPositiveButton(R.string.clear_do) { _, _ ->
                val removed = Engine.clearLearning(this, habits, vocabulary)
                Toast
                    .makeText(
                        this,
                        if (removed < 0) R.string.clear_failed else R.string.clear_done,
                        Toast.LENGTH_SHORT,
                    ).show()
            }.setNegativeButton(android.R.string.cancel, null)
            .show()
            .getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ui.colors.danger)
    }

    private companion object {
        /**
         * Request codes sent with startActivityForResult and matched again in onActivityResult;
         * they must stay distinct.
         */
        const val CREATE_ZIP = 1
        const val PACK_LOGS = 2
    }
}
