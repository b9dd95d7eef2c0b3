/*
 * Builds the typing-statistics page from one StatsDetail snapshot loaded in content(), or a single
 * "unavailable" row when loading returns null. A segmented control writes the chosen Period into
 * the `period` field and calls rebuild(). periodCard and quality read that field to pick which
 * totals, chart series and speed figure to show. Below them come fixed sections that do not depend
 * on the period: best day, active days and average, then vocabulary progress with one bar per
 * level.
 */
package app.belvovia.inputmethod.settings.page

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.core.store.SettingChoices
import app.belvovia.inputmethod.core.store.StatsDetail
import app.belvovia.inputmethod.settings.widget.BarChart

import kotlin.math.max

class StatsActivity : PageActivity() {
    override val title = R.string.page_stats

    /**
     * The segmented control maps its index through Period.entries both ways, so the order of these
     * entries is the button order and the ordinal is the selected index.
     */
    private enum class Period(val label: Int) {
        TODAY(R.string.stats_period_today),
        RECENT(R.string.stats_recent),
        MONTH(R.string.stats_month),
        TOTAL(R.string.stats_total),
    }

    /**
     * Kept on the activity between rebuilds so the page reopens on the same tab; it starts on
     * TODAY.
     */
    private var period = Period.TODAY

    override fun content(): List<View> {
        // With no stats there is no segmented control at all, only a group holding the unavailable
        // row.
        val stats = StatsDetail.load(this) ?: return listOf(
            ui.group(null, ui.row(R.string.stats_unavailable, null)),
        )

        // Passing period.ordinal as the selected index keeps the highlighted segment in step with
        // the field after each rebuild.
        val segmented = ui.segmented(
            Period.entries.map { getString(it.label) },
            period.ordinal,
        ) {
            // The field is set before rebuild() so the rebuilt views read the new period.
            period = Period.entries[it]
            rebuild()
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = ui.dp(16) }
        }

        return listOf(
            segmented,
            periodCard(stats),
            ui.group(
                getString(R.string.stats_quality),
                listOf(quality(stats)),
                footer = getString(R.string.stats_details_note),
            ),
            others(stats),
            vocabulary(stats.vocabulary),
        )
    }

    private fun periodCard(stats: StatsDetail): View {
        val summary = when (period) {
            Period.TODAY -> stats.today
            Period.RECENT -> stats.recent
            Period.MONTH -> stats.month
            Period.TOTAL -> stats.total
        }
        // RECENT charts only the last seven entries, or all of them if stats.days is shorter;
        // MONTH and TOTAL both chart the full days list.
        val days = when {
            period == Period.RECENT -> stats.days.takeLast(7)
            else -> stats.days
        }
        // The result is a pair of bar values and a label map: hourly counts with hour labels for
        // TODAY, otherwise per-day hanzi counts labelled from each day's date.
        val chart = when (period) {
            Period.TODAY -> stats.hours to hourLabels(stats.hour)
            else -> days.map { it.hanzi } to BarChart.dayLabels(days.map { it.date })
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(18), ui.dp(16), ui.dp(18), ui.dp(12))
        }
        content.addView(
            LinearLayout(content.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
                addView(
                    ui.text(
                        "%,d".format(summary.hanzi),
                        40f,
                        ui.colors.text,
                        bold = true,
                    ),
                )
                addView(
                    ui.text(
                        getString(R.string.stats_today_unit, summary.english),
                        14f,
                        ui.colors.secondary,
                    ).apply { setPadding(ui.dp(8), 0, 0, ui.dp(6)) },
                )
            },
        )
        content.addView(
            BarChart(content.context, ui.colors, chart.first, chart.second),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ui.dp(104),
            ).apply { topMargin = ui.dp(14) },
        )
        // Only TOTAL gets this caption, because its chart still shows the days series rather than
        // the whole total.
        if (period == Period.TOTAL) {
            content.addView(
                ui.text(getString(R.string.stats_days_chart), 12f, ui.colors.secondary).apply {
                    setPadding(0, ui.dp(6), 0, 0)
                },
            )
        }
        return ui.card(content).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = ui.dp(16) }
        }
    }

    // Bar i shows the hour (current - 23 + i) mod 24; every sixth hour of the day gets a label.
    private fun hourLabels(current: Int): Map<Int, String> {
        // Adding 24 keeps the operand non-negative when current - 23 + i is below zero. Example
        // with current = 14: (15 + i) % 6 == 0 picks i = 3, 9, 15 and 21, labelled "18:00",
        // "0:00", "6:00" and "12:00".
        return (0..23)
            .filter { (current - 23 + it + 24) % 6 == 0 }
            .associateWith { "${(current - 23 + it + 24) % 24}:00" }
    }

    private fun quality(stats: StatsDetail): View {
        val none = getString(R.string.stats_none)
        // Only the speed changes with the period; the three rates below come from the same fields
        // on every tab.
        val speed = if (period == Period.TODAY) stats.todaySpeed else stats.averageSpeed

        // Rates are fractions scaled to percent before formatting, so 0.873 is passed as 87.3;
        // null shows the "none" text.
        fun percent(value: Double?): String =
            value?.let { getString(R.string.stats_percent, it * 100) } ?: none
        // Each entry pairs the formatted value with the string resource for its caption. A missing
        // metric still keeps its cell, showing the "none" text.
        val items = listOf(
            (speed?.let { getString(R.string.stats_speed_value, it) } ?: none) to
                if (period == Period.TODAY) R.string.stats_today_speed else R.string.stats_average_speed,
            percent(stats.firstChoiceRate) to R.string.stats_first_choice,
            percent(stats.cleanRate) to R.string.stats_clean,
            (stats.keysPerHanzi?.let { getString(R.string.stats_code_length_value, it) }
                ?: none) to R.string.stats_code_length,
        )

        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL

            // chunked(2) turns the four items into two rows of two, with a divider between rows. A
            // row holding a single item would let that cell take the whole width through its
            // weight.
            items.chunked(2).forEachIndexed { rowIndex, row ->
                if (rowIndex > 0) addView(ui.divider(0))
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        row.forEachIndexed { column, item ->
                            if (column > 0) {
                                // A hairline between the two cells: half a dp, but never under 1
                                // px. A dp(1) of 3 px gives 1, and 4 px gives 2.
                                addView(
                                    View(context).apply {
                                        setBackgroundColor(ui.colors.divider)
                                    },
                                    LinearLayout.LayoutParams(max(1, ui.dp(1) / 2), ViewGroup.LayoutParams.MATCH_PARENT),
                                )
                            }
                            // Width 0 with weight 1 splits each row evenly between its cells,
                            // whatever their text length.
                            addView(
                                LinearLayout(context).apply {
                                    orientation = LinearLayout.VERTICAL
                                    setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
                                    addView(ui.text(item.first, 19f, ui.colors.text, bold = true))
                                    addView(
                                        ui.text(getString(item.second), 12f, ui.colors.secondary).apply {
                                            setPadding(0, ui.dp(3), 0, 0)
                                        },
                                    )
                                },
                                LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1f,
                                ),
                            )
                        }
                    },
                )
            }
        }
    }

    private fun others(stats: StatsDetail): View {
        val none = getString(R.string.stats_none)
        val bestDay = stats.bestDay
        // With no best day the row shows the "none" text; otherwise it shows the short date and
        // the hanzi count joined by a middle dot.
        val best = if (bestDay == null) none else {
            "${shortDate(bestDay.date)} · ${bestDay.hanzi.hanzi()}"
        }
        return ui.group(
            null,
            valueRow(R.string.stats_best_day, best),
            valueRow(
                R.string.stats_active_days,
                getString(R.string.stats_days_value, stats.activeDays),
            ),
            valueRow(
                R.string.stats_average,
                if (stats.activeDays == 0L) none else stats.average.hanzi(),
            ),
        )
    }

    /**
     * The label takes weight 1, so it fills the free space and pushes the value text to the right
     * edge.
     */
    private fun valueRow(label: Int, value: String): LinearLayout {
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = ui.dp(48)
            setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
            addView(
                ui.text(getString(label), 16f, ui.colors.text),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(ui.text(value, 15f, ui.colors.secondary))
        }
    }

    private fun vocabulary(stats: StatsDetail.Vocabulary?): View {
        // A null vocabulary shows the group with an "off" row and no footer.
        if (stats == null) {
            return ui.group(
                getString(R.string.stats_vocabulary),
                listOf(ui.row(R.string.stats_vocabulary_off, null)),
            )
        }
        val language = SettingChoices.learningLanguageName(stats.language)
        // With nothing seen, only the language name is shown, through the empty-state string.
        val summary = if (stats.seen == 0L) {
            getString(R.string.stats_vocabulary_empty, language)
        } else {
            getString(
                R.string.stats_vocabulary_line,
                language,
                stats.seen,
                stats.familiar,
                stats.committed,
                stats.newThisWeek,
            )
        }
        val views = mutableListOf<View>(ui.row(summary, null))
        if (stats.levels.isNotEmpty()) {
            views += LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, ui.dp(6), 0, ui.dp(8))
                stats.levels.forEach { addView(levelRow(it)) }
            }
        }
        return ui.group(
            getString(R.string.stats_vocabulary),
            views,
            footer = if (stats.levels.isEmpty()) null else getString(R.string.stats_levels_note),
        )
    }

    private fun levelRow(level: StatsDetail.Level): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(6), ui.dp(16), ui.dp(6))
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(
                        ui.text(level.name, 14f, ui.colors.text, bold = true),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    addView(
                        ui.text(
                            getString(
                                R.string.stats_level_value,
                                level.seen,
                                level.familiar,
                                level.total,
                            ),
                            12f,
                            ui.colors.secondary,
                        ),
                    )
                },
            )
            addView(
                progress(level),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ui.dp(6),
                ).apply { topMargin = ui.dp(6) },
            )
        }

    /**
     * Draws three weighted segments inside weightSum 1: familiar words in solid brand colour, seen
     * but not yet familiar in translucent brand colour, and empty space for the rest.
     */
    private fun progress(level: StatsDetail.Level): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            weightSum = 1f
            background = ui.rounded(ui.colors.fill, 3f)
            // Clamping total to at least 1 avoids division by zero when a level has no words; the
            // bar is then empty.
            val total = level.total.coerceAtLeast(1).toFloat()
            val familiar = level.familiar.coerceAtMost(level.total).toFloat() / total
            // Worked case: total 100, seen 60, familiar 25 gives weights 0.25, (60 - 25) / 100 =
            // 0.35, and 0.40 for the remainder.
            val seen = (level.seen.coerceAtMost(level.total) - level.familiar.coerceAtMost(level.seen))
                .toFloat() / total
            addView(
                View(context).apply {
                    background = ui.rounded(ui.colors.brand, 3f)
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, familiar),
            )
            addView(
                View(context).apply {
                    // The mask keeps the brand colour's RGB and replaces its alpha with a fixed
                    // partial opacity, so this segment reads as a lighter shade of the same hue.
                    background = ui.rounded(
                        ui.colors.brand and 0x00FFFFFF or 0x59000000,
                        3f,
                    )
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, seen),
            )
            // The remainder is clamped at 0 so rounding, or clamped inputs that sum past 1, never
            // give a negative weight.
            addView(
                View(context),
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (1f - familiar - seen).coerceAtLeast(0f),
                ),
            )
        }

    /**
     * Formats a count through the hanzi-count string, used for the best-day and average rows.
     */
    private fun Long.hanzi() = getString(R.string.stats_hanzi_value, this)

    /**
     * Expects a dash-separated year-month-day string and shows month and day as numbers, so
     * leading zeros drop. Fewer than three parts throws IndexOutOfBoundsException, and non-numeric
     * parts throw NumberFormatException.
     */
    private fun shortDate(date: String): String {
        val parts = date.split('-')
        return getString(R.string.stats_date, parts[1].toInt(), parts[2].toInt())
    }
}
