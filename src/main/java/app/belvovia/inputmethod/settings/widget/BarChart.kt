/*
 * Draws one equal-width slot per value, scaled to the largest value, above a one-dp axis line,
 * with optional text labels under chosen slots. Only positive values draw a bar. dayLabels builds
 * such labels from a list of dates.
 */
package app.belvovia.inputmethod.settings.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import app.belvovia.inputmethod.theme.AppColors

/**
 * One bar per value, in list order; the last bar is filled in the full
 * brand color, the others dimmed.
 */
class BarChart(
    context: Context,
    private val colors: AppColors,
    private val values: List<Long>,
    private val labels: Map<Int, String>,
) : View(context) {
    private val dp = resources.displayMetrics.density
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colors.secondary
        textSize = 10.5f * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }
    private val line = Paint().apply { color = colors.divider }
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        if (values.isEmpty()) return
        // Without labels, only the axis thickness is reserved below the baseline.
        val labelRow = if (labels.isEmpty()) dp else text.textSize + 8 * dp
        val baseline = height - labelRow
        val slot = width.toFloat() / values.size
        // Despite its name, this is the gap removed from each slot, half on each side: a 20px slot
        // gives 5.6px, leaving a 14.4px bar.
        val barWidth = (slot * 0.28f).coerceAtMost(6 * dp)
        // At least 1, so the scaling below never divides by zero when no value is positive.
        val max = values.max().coerceAtLeast(1)
        canvas.drawRect(0f, baseline, width.toFloat(), baseline + dp, line)
        values.forEachIndexed { index, value ->
            if (value > 0) {
                val half = barWidth / 2
                // The largest value stops 4dp below the top, and the cap keeps any positive bar at
                // least 2dp tall. For example, baseline 100, dp 1 and value 50 of max 100 give a
                // top of 52.
                val top = (baseline - (baseline - 4 * dp) * value / max)
                    .coerceAtMost(baseline - 2 * dp)
                rect.set(slot * index + half, top, slot * (index + 1) - half, baseline)
                bar.color = if (index == values.lastIndex) {
                    colors.brand
                } else {
                    // Keeps the brand RGB but replaces its alpha with 0x66.
                    colors.brand and 0x00FFFFFF or 0x66000000
                }
                canvas.drawRoundRect(rect, 2 * dp, 2 * dp, bar)
            }
        }
        // Each label is centered on its slot, then clamped so the text stays inside the view's
        // width.
        labels.forEach { (index, label) ->
            canvas.drawText(
                label,
                (slot * index + slot / 2).coerceIn(
                    text.measureText(label) / 2,
                    width - text.measureText(label) / 2,
                ),
                height - 4 * dp,
                text,
            )
        }
    }

    companion object {
        /**
         * "M/D" labels for the first, middle and last entries of a list of
         * ISO dates.
         */
        fun dayLabels(dates: List<String>): Map<Int, String> {
            if (dates.isEmpty()) return emptyMap()
            fun label(index: Int): String {
                val parts = dates[index].split('-')
                // toInt drops leading zeros, so a month part of 03 becomes 3.
                return "${parts[1].toInt()}/${parts[2].toInt()}"
            }
            // Duplicate indices collapse: one date yields one label, and two dates yield two.
            return listOf(0, dates.size / 2, dates.lastIndex)
                .associateWith { label(it) }
        }
    }
}
