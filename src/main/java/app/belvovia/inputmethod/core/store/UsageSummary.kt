/*
 * Loads the short usage summary from the native core's JSON for the user directory, returning a
 * shared all-zero instance when the native call fails or returns null.
 */
package app.belvovia.inputmethod.core.store

import android.content.Context
import app.belvovia.inputmethod.core.Native
import java.io.File
import org.json.JSONObject

/// 使用统计摘要的读端镜像:今天汉字键入、英文键入、近期汉字数、总汉字数、累计天数。
class UsageSummary(
    val todayHanzi: Long,
    val todayEnglish: Long,
    val recentHanzi: Long,
    val totalHanzi: Long,
    val days: Int,
) {
    companion object {
        private val EMPTY = UsageSummary(0, 0, 0, 0, 0)

        /** 读不到时给零, 调用方不必判空。 */
        fun load(context: Context): UsageSummary {
            val userDir = File(context.filesDir, "user")
            val raw = runCatching { Native.usageStats(userDir.path) }.getOrNull() ?: return EMPTY
            // Only the native call is guarded; bad JSON or missing keys still throw here.
            val o = JSONObject(raw)
            val recent = o.getJSONObject("recent")
            val today = o.getJSONObject("today")
            val total = o.getJSONObject("total")
            // Arguments are taken out of JSON order: today's two counts first, then recent and
            // total Hanzi, then days.
            return UsageSummary(today.getLong("hanzi"), today.getLong("english"),
                recent.getLong("hanzi"), total.getLong("hanzi"), o.getInt("days"))
        }
    }
}
