/*
 * Packs the app's log files, a dump of all preferences and a device report into one zip archive.
 * save writes the archive to a content URI, and forSharing writes it to a file in the share
 * directory. Both return early when there are no logs, and both go through write, which adds each
 * readable log file and then the two generated text entries. Values of preference keys matching
 * SECRET are masked, and each device probe runs through line, so one failing probe costs only its
 * own line.
 */
package app.belvovia.inputmethod.settings.page

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.view.inputmethod.InputMethodManager
import app.belvovia.inputmethod.core.AppLog
import app.belvovia.inputmethod.settings.Settings
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object LogPack {
    /**
     * Matches api_key, apikey, token, secret or password at the start of a key or right after an
     * underscore, in any case. There is no end anchor, so "user_token_time" matches but "mytoken"
     * does not.
     */
    private val SECRET = Regex("(^|_)(api_?key|token|secret|password)", RegexOption.IGNORE_CASE)

    /** Zips the log files together with a settings and a device report into
     * target. Returns the entry count, or 0 when there are no logs. */
    fun save(context: Context, target: Uri): Int {
        // Checked before the target is opened, because "wt" mode truncates it; a target is left
        // untouched when there are no logs.
        if (logs(context).isEmpty()) return 0
        // A null stream from the resolver becomes an IllegalStateException.
        val output = context.contentResolver.openOutputStream(target, "wt")
            ?: error("cannot open export target")
        return write(context, output)
    }

    /** The same zip written into a fresh share directory; null when there
     * are no logs. */
    fun forSharing(context: Context, name: String): File? {
        if (logs(context).isEmpty()) return null
        // The directory is wiped before each export, so only the newest zip stays there.
        val directory = LogShareProvider.shareDir(context).apply {
            deleteRecursively()
            mkdirs()
        }
        val zip = File(directory, name)
        write(context, zip.outputStream())
        return zip
    }

    /**
     * A missing or unreadable log directory makes listFiles return null, which becomes an empty
     * list. Sorting by name keeps entry order stable.
     */
    private fun logs(context: Context): List<File> =
        AppLog.logDir(context).listFiles { file -> file.isFile }?.sortedBy { it.name } ?: emptyList()

    private fun write(context: Context, output: OutputStream): Int {
        // Listed again here, so the set can differ from the one the callers checked.
        val files = logs(context)
        val extras = listOf("settings.txt" to settings(context), "device.txt" to device(context))
        var written = 0
        ZipOutputStream(output).use { zip ->
            for (file in files) {
                // A log file that cannot be read is skipped and not counted.
                val bytes = runCatching { file.readBytes() }.getOrNull() ?: continue
                // Log entries keep their file modification time, while the generated entries get
                // none.
                zip.putNextEntry(ZipEntry(file.name).apply { time = file.lastModified() })
                zip.write(bytes)
                zip.closeEntry()
                written++
            }
            for ((name, content) in extras) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(content.toByteArray())
                zip.closeEntry()
            }
        }
        AppLog.warn("user exported logs ($written files)")
        // The count is log entries plus the two extras; for example, three readable logs return 5.
        return written + extras.size
    }

    /** All preferences sorted by key; values of keys that look like secrets
     * are masked. */
    private fun settings(context: Context): String =
        Settings.preferences(context).all.toSortedMap().entries.joinToString("\n") { (key, value) ->
            if (SECRET.containsMatchIn(key)) "$key = <removed>" else "$key = $value"
        } + "\n"

    private fun device(context: Context): String {
        val config = context.resources.configuration
        val resolver = context.contentResolver
        // Each probe becomes one "label value" line in this fixed order.
        val lines = listOf(
            line("app") {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                "${context.packageName} ${info.versionName ?: ""} (${info.longVersionCodeCompat()})"
            },
            line("device") { "${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}), abi ${Build.SUPPORTED_ABIS.joinToString()}" },
            line("android") { "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), build ${Build.DISPLAY}" },
            line("locale") { config.locales.toLanguageTags() },
            line("screen") {
                val metrics = context.resources.displayMetrics
                "${metrics.widthPixels}x${metrics.heightPixels} @ ${metrics.densityDpi} dpi, font scale ${config.fontScale}, orientation ${config.orientation}"
            },
            line("keyboard") { "${config.keyboard}, hardKeyboardHidden ${config.hardKeyboardHidden}" },
            line("ignoring battery optimizations") {
                context.getSystemService(PowerManager::class.java)
                    .isIgnoringBatteryOptimizations(context.packageName).toString()
            },
            line("standby bucket") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    context.getSystemService(UsageStatsManager::class.java).appStandbyBucket.toString()
                } else {
                    "n/a"
                }
            },
            line("default ime") {
                // A null setting prints as "null" through toString.
                android.provider.Settings.Secure.getString(resolver, android.provider.Settings.Secure.DEFAULT_INPUT_METHOD).toString()
            },
            line("enabled imes") {
                context.getSystemService(InputMethodManager::class.java)
                    .enabledInputMethodList.joinToString { it.id }
            },
            line("free space") { "${context.filesDir.usableSpace / (1024 * 1024)} MB" },
            line("verbose log") { AppLog.verbose(context).toString() },
        )
        // Listing of the files under files/data with their sizes.
        val data = runCatching { dataFiles(File(context.filesDir, "data")) }
            .getOrElse { "  unknown (${it::class.java.simpleName})\n" }
        // The data listing follows the probe lines under its own header; a failed walk shows as
        // unknown with the exception's class name.
        return lines.joinToString("\n") + "\ndata files:\n" + data
    }

    /** One report line; a probe that throws yields "unknown" instead of
     * aborting the whole report. */
    private fun line(label: String, value: () -> String): String {
        // Catches any exception from the probe, including runtime errors.
        val outcome = runCatching { value() }
        outcome.exceptionOrNull()?.let { return "$label unknown (${it::class.java.simpleName}: ${it.message})" }
        return "$label ${outcome.getOrNull()}"
    }

    /**
     * Lists each regular file with its path relative to dir and its length in bytes, sorted by
     * path; if there are none, the result is "(none)".
     */
    private fun dataFiles(dir: File): String =
        dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.joinToString("") {
            "  ${it.relativeTo(dir)} ${it.length()}\n"
        }.ifEmpty { "  (none)\n" }

    /**
     * Before Android P, falls back to the deprecated int version code widened to Long.
     */
    private fun PackageInfo.longVersionCodeCompat(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
}
