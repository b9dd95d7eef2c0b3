/*
 * Sends log messages to a native file logger under logDir once init has succeeded, and to the
 * Android system log under TAG before that or if native setup fails. Init runs at most one
 * successful setup. It applies the stored verbose flag and installs an uncaught-exception handler
 * that logs and then chains to the previous one. It then logs device details and writes the
 * process exit records that are newer than the last stored timestamp. The verbose flag and that
 * timestamp are kept in one private SharedPreferences file.
 */
package app.belvovia.inputmethod.core

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.io.File
import java.time.Instant

/**
 * 应用运行日志：就绪后经内核写入 [logDir] 下的文件，未就绪时写系统日志；
 * 启动时从系统的退出记录里取出上次以来的退出原因并写入日志。
 */
object AppLog {
    private const val TAG = "belvovia"
    private const val PREFS = "diagnostics"
    private const val KEY_LAST_EXIT = "last_exit_seen"
    private const val KEY_VERBOSE = "verbose_log"

    /**
     * Set only when Native.initLogging returns without throwing; it decides whether any Native
     * call is made from this object.
     */
    private var ready = false

    /** 日志目录。 */
    fun logDir(context: Context): File = File(context.filesDir, "logs")

    /** 初始化文件日志。防重入；文件日志不可用时退回系统日志。 */
    fun init(context: Context) {
        if (ready) return
        // A throw from native setup is caught and leaves ready false, so messages keep going to
        // the system log and a later init call tries again.
        ready = runCatching { Native.initLogging(logDir(context).absolutePath) }.isSuccess
        if (!ready) return
        // The stored flag is pushed to native only here; setVerbose covers changes made after
        // init.
        Native.setVerboseLog(prefs(context).getBoolean(KEY_VERBOSE, false))
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            error("uncaught exception on ${t.name}: ${Log.getStackTraceString(e)}")
            // The error is written first so the trace reaches the log file, and the previous
            // handler still runs so the normal crash handling is kept.
            prev?.uncaughtException(t, e)
        }
        info("app start: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        recordExitReasons(context)
    }

    fun verbose(context: Context): Boolean = prefs(context).getBoolean(KEY_VERBOSE, false)

    fun setVerbose(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_VERBOSE, on).apply()
        // The preference is saved even when not ready, and init pushes the saved value to native
        // once it succeeds.
        if (ready) Native.setVerboseLog(on)
        info("verbose log ${if (on) "on" else "off"}")
    }

    fun error(msg: String) = write(0, Log.ERROR, msg)
    fun warn(msg: String) = write(1, Log.WARN, msg)
    fun info(msg: String) = write(2, Log.INFO, msg)
    fun debug(msg: String) = write(3, Log.DEBUG, msg)

    /**
     * Native levels run 0 for error to 3 for debug; androidPriority is used only on the system-log
     * fallback.
     */
    private fun write(level: Int, androidPriority: Int, msg: String) {
        if (ready) Native.log(level, msg) else Log.println(androidPriority, TAG, msg)
    }

    /**
     * 进程退出记录（[ApplicationExitInfo]，Android 11+）：取上次记下之后的新记录按时间写入日志，
     * 崩溃、原生崩溃与 ANR 记为警告。
     */
    private fun recordExitReasons(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val am = context.getSystemService(ActivityManager::class.java) ?: return
        // Asks for at most 10 records; any exception skips exit logging and leaves the stored
        // timestamp unchanged.
        val infos = runCatching { am.getHistoricalProcessExitReasons(context.packageName, 0, 10) }
            .getOrNull() ?: return
        val last = prefs(context).getLong(KEY_LAST_EXIT, 0L)
        // For example, with last 1000 and records at 900, 1200 and 1100, it logs 1100 then 1200
        // and stores 1200; on the first run last is 0, so every returned record is logged.
        val fresh = infos.filter { it.timestamp > last }.sortedBy { it.timestamp }
        for (info in fresh) {
            val name = reasonName(info.reason)
            val line = "previous exit: $name at ${Instant.ofEpochMilli(info.timestamp)}, " +
                "process ${info.processName}, importance ${info.importance}, pss ${info.pss} kB, " +
                "description ${info.description}"
            when (info.reason) {
                ApplicationExitInfo.REASON_CRASH,
                ApplicationExitInfo.REASON_CRASH_NATIVE,
                ApplicationExitInfo.REASON_ANR -> warn(line)
                else -> info(line)
            }
        }
        // The stored timestamp moves only when something new was logged, so the same records are
        // not logged again on later starts.
        fresh.lastOrNull()?.let { prefs(context).edit().putLong(KEY_LAST_EXIT, it.timestamp).apply() }
    }

    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency died"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive resource usage"
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit self"
        ApplicationExitInfo.REASON_FREEZER -> "freezer"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization failure"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low memory"
        ApplicationExitInfo.REASON_OTHER -> "other"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package state change"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package updated"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission change"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user stopped"
        else -> "unknown ($reason)"
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
