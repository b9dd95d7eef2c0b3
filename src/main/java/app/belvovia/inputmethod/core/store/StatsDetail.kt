/*
 * Turns the JSON that the native core returns for the distribution statistics page into an
 * immutable StatsDetail. load picks the learning language and passes the bundled data directory
 * and the user directory to Native.statsDetail. It hands the reply to parse, which reads each
 * section through the count, day, number and vocabulary helpers. Only the native call is guarded,
 * so malformed JSON or a missing required key makes the org.json getters throw out of load.
 */
package app.belvovia.inputmethod.core.store

import android.content.Context
import app.belvovia.inputmethod.core.BundledData
import app.belvovia.inputmethod.core.InputOptions
import app.belvovia.inputmethod.core.Native
import app.belvovia.inputmethod.settings.Settings
import java.io.File
import org.json.JSONObject

/// 分布页统计数据的读侧镜像：这里只做 JSON -> 不可变数据的解析。
/// JSON 里 `vocabulary` 为 null 时这里也是 null。
class StatsDetail(
    val today: Count,
    val recent: Count,
    val month: Count,
    val total: Count,
    val hours: List<Long>,
    val hour: Int,
    val days: List<Day>,
    val bestDay: Day?,
    val activeDays: Long,
    val average: Long,
    val todaySpeed: Double?,
    val averageSpeed: Double?,
    val firstChoiceRate: Double?,
    val cleanRate: Double?,
    val keysPerHanzi: Double?,
    val vocabulary: Vocabulary?,
) {
    /**
     * One period's totals, split into Hanzi and English, read from an object with hanzi and
     * english keys.
     */
    class Count(val hanzi: Long, val english: Long)
    class Day(val date: String, val hanzi: Long)

    class Vocabulary(
        val language: String,
        val seen: Long,
        val familiar: Long,
        val committed: Long,
        val used: Long,
        val newThisWeek: Long,
        val levels: List<Level>,
    )

    class Level(val name: String, val total: Long, val seen: Long, val familiar: Long, val committed: Long)

    companion object {
        /**
         * 返回 null 只在 core 调用失败时；不需要词汇时以 "off" 作为学习语言。
         */
        fun load(context: Context, vocabulary: Boolean = true): StatsDetail? {
            // With vocabulary false the saved learning language is never read, so callers that
            // only need the counters send LEARNING_OFF to the core.
            val language = if (vocabulary) Settings.learningLanguage(context) else InputOptions.LEARNING_OFF
            val raw =
                runCatching {
                        Native.statsDetail(
                            BundledData.dir(context).path,
                            File(context.filesDir, "user").path,
                            language,
                        )
                    }
                    .getOrNull() ?: return null
            return parse(JSONObject(raw))
        }

        private fun parse(o: JSONObject): StatsDetail {
            // Arrays keep their JSON order and are copied element by element, so an empty array
            // gives an empty list.
            val hourList = o.getJSONArray("hours")
            val dayList = o.getJSONArray("days")
            // isNull is true both for a JSON null and for an absent key, so best_day, vocabulary
            // and the five rate fields become null in either case, while every other key must be
            // present.
            return StatsDetail(
                today = count(o, "today"),
                recent = count(o, "recent"),
                month = count(o, "month"),
                total = count(o, "total"),
                hours = List(hourList.length()) { hourList.getLong(it) },
                hour = o.getInt("hour"),
                days = List(dayList.length()) { day(dayList.getJSONObject(it)) },
                bestDay = if (o.isNull("best_day")) null else day(o.getJSONObject("best_day")),
                activeDays = o.getLong("active_days"),
                average = o.getLong("average"),
                todaySpeed = number(o, "today_speed"),
                averageSpeed = number(o, "average_speed"),
                firstChoiceRate = number(o, "first_choice_rate"),
                cleanRate = number(o, "clean_rate"),
                keysPerHanzi = number(o, "keys_per_hanzi"),
                vocabulary = if (o.isNull("vocabulary")) null else vocabulary(o.getJSONObject("vocabulary")),
            )
        }

        /**
         * Example: {"hanzi": 120, "english": 45} under today gives Count(120, 45).
         */
        private fun count(o: JSONObject, key: String): Count =
            o.getJSONObject(key).let { Count(it.getLong("hanzi"), it.getLong("english")) }

        /**
         * The date string is kept as sent; it is neither parsed nor checked.
         */
        private fun day(o: JSONObject): Day = Day(o.getString("date"), o.getLong("hanzi"))

        // JSON 里的 null 保持为 null, 不当作 0。
        private fun number(o: JSONObject, key: String): Double? =
            if (o.isNull(key)) null else o.getDouble(key)

        /**
         * Reached only when vocabulary is non-null; levels is then required and may be empty.
         */
        private fun vocabulary(o: JSONObject): Vocabulary {
            val list = o.getJSONArray("levels")
            return Vocabulary(
                language = o.getString("language"),
                seen = o.getLong("seen"),
                familiar = o.getLong("familiar"),
                committed = o.getLong("committed"),
                used = o.getLong("used"),
                newThisWeek = o.getLong("new_this_week"),
                levels = List(list.length()) { i ->
                    list.getJSONObject(i).let {
                        Level(it.getString("name"), it.getLong("total"), it.getLong("seen"),
                            it.getLong("familiar"), it.getLong("committed"))
                    }
                },
            )
        }
    }
}
