/*
 * Lays out labels either as equal-height rows (COLUMN) or as text-measured cells along one row
 * (UNDERLINE, PILL), then draws them and maps touch coordinates back to label indices from that
 * same layout. The layout is cached in starts and sizes and rebuilt lazily by arrange, which draw,
 * reveal and indexAt each call first. Changing labels or bounds marks it stale. Positions are
 * shifted by the shared ScrollState offset, and arrange sets that state's max to the overflow
 * length.
 */
package app.belvovia.inputmethod.panel.base

import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent

/**
 * A selectable, scrolling strip of labels, laid out as a row or a column.
 *
 * Drawing and hit-testing are the two halves of one layout, so they both live here.
 * The strip owns no gestures — it shares its panel's scroll state.
 */
internal class Tabs(
    private val ink: Ink,
    private val scroll: ScrollState,
    private val style: Style,
) {
    var labels: List<String> = emptyList()
        set(value) { field = value; scroll.reset(); arranged = false }
    /**
     * Not clamped; a value outside the label indices highlights no label.
     */
    var selected = 0
    val bounds = RectF()

    private val textSize: Float
        get() = if (style == Style.UNDERLINE) UNDERLINE_TEXT_SP else PILL_TEXT_SP

    private var starts = FloatArray(0)
    private var sizes = FloatArray(0)
    private var arranged = false

    fun setBounds(left: Float, top: Float, right: Float, bottom: Float) {
        bounds.set(left, top, right, bottom)
        arranged = false
    }

    private fun arrange() {
        if (arranged) return
        arranged = true
        starts = FloatArray(labels.size)
        if (style == Style.COLUMN) {
            val rowHeight = ink.dp(COLUMN_ROW_DP)
            sizes = FloatArray(labels.size) { rowHeight }
            labels.indices.forEach { starts[it] = bounds.top + it * rowHeight }
            // Overflow length; a negative result, when the rows fit, is clamped to 0 by
            // ScrollState.max. Example: five 46dp rows at density 1 total 230 in a 200-high strip,
            // giving max 30.
            scroll.max = rowHeight * labels.size - bounds.height()
            return
        }
        val pad = ink.dp(if (style == Style.UNDERLINE) 18f else 14f)
        // Each cell is its bold text width plus padding on both sides.
        sizes = FloatArray(labels.size) { ink.measure(labels[it], textSize, bold = true) + pad * 2 }

        // a short underline strip fits the bounds — spread it instead of scrolling
        if (style == Style.UNDERLINE && sizes.sum() <= bounds.width()) {
            // Equal slots, e.g. width 300 with 3 labels gives 100 each; the divisor is kept at
            // least 1 because an empty list can also land here, its sum being 0.
            val slot = bounds.width() / labels.size.coerceAtLeast(1)
            labels.indices.forEach { i -> starts[i] = bounds.left + i * slot; sizes[i] = slot }
            scroll.max = 0f
            return
        }

        val gap = ink.dp(6f)
        var x = bounds.left + gap
        labels.indices.forEach { i -> starts[i] = x; x += sizes[i] }
        // Cells abut with no gap between them; only a leading and a trailing gap surround the row,
        // and max is how far that end passes bounds.right.
        scroll.max = x + gap - bounds.right
    }

    fun draw(canvas: Canvas) {
        arrange()
        val palette = ink.palette
        val cy = bounds.centerY()
        canvas.save()
        canvas.clipRect(bounds)

        if (style == Style.COLUMN) {
            drawColumn(canvas)
            canvas.restore()
            return
        }

        for (i in labels.indices) {
            val x = starts[i] - scroll.offset
            if (x > bounds.right || x + sizes[i] < bounds.left) continue
            val center = x + sizes[i] / 2
            val active = i == selected

            if (style == Style.PILL && active) {
                pill.set(x + ink.dp(3f), cy - ink.dp(PILL_HALF_HEIGHT_DP), x + sizes[i] - ink.dp(3f), cy + ink.dp(PILL_HALF_HEIGHT_DP))
                ink.round(canvas, pill, PILL_RADIUS, palette.accent)
            }
            ink.text(canvas, labels[i], textSize, if (active) palette.text else palette.gloss, center, cy, active)

            if (style == Style.UNDERLINE && active) {
                // The underline is a 26dp by 3dp bar centered under the label, its lower edge 6dp
                // above the bottom.
                pill.set(center - ink.dp(13f), bounds.bottom - ink.dp(9f), center + ink.dp(13f), bounds.bottom - ink.dp(6f))
                ink.round(canvas, pill, 1.5f, palette.brand)
            }
        }

        canvas.restore()
    }

    /** A vertical track of full-width rows. */
    private fun drawColumn(canvas: Canvas) {
        val palette = ink.palette
        val cx = bounds.centerX()
        for (i in labels.indices) {
            val y = starts[i] - scroll.offset
            if (y > bounds.bottom || y + sizes[i] < bounds.top) continue
            val active = i == selected
            // the active row is a tinted well with the label in plain ink
            if (active) {
                pill.set(bounds.left + ink.dp(4f), y + ink.dp(4f), bounds.right - ink.dp(4f), y + sizes[i] - ink.dp(4f))
                ink.round(canvas, pill, PILL_RADIUS, palette.accent)
            }
            ink.text(canvas, labels[i], 14f, if (active) palette.text else palette.gloss, cx, y + sizes[i] / 2, active, maxWidth = bounds.width() - ink.dp(8f))
        }
    }

    /** Scrolls just enough to bring the label at [index] into view, with a small margin. */
    fun reveal(index: Int) {
        arrange()
        if (index !in labels.indices) return
        val gap = ink.dp(6f)
        val lo: Float; val hi: Float
        if (style == Style.COLUMN) { lo = bounds.top; hi = bounds.bottom } else { lo = bounds.left; hi = bounds.right }
        val start = starts[index] - scroll.offset
        val end = start + sizes[index]
        when {
            // Shifting by the overshoot plus gap leaves a margin inside the view: a start 10
            // before lo drags by -16, putting it at lo plus 6; drag still clamps to 0..max.
            start < lo -> scroll.drag(start - lo - gap)
            end > hi -> scroll.drag(end - hi + gap)
        }
    }

    fun contains(event: MotionEvent) = bounds.contains(event.x, event.y)

    fun indexAt(x: Float, y: Float = bounds.centerY()): Int? {
        arrange()
        val along = if (style == Style.COLUMN) y else x
        // Adding the offset turns a view coordinate into a content position; intervals are
        // half-open, and a point past either end returns null.
        val at = along + scroll.offset
        return labels.indices.firstOrNull { at >= starts[it] && at < starts[it] + sizes[it] }
    }

    enum class Style { UNDERLINE, PILL, COLUMN }

    private companion object {
        const val UNDERLINE_TEXT_SP = 16f
        const val PILL_TEXT_SP = 15f
        const val PILL_RADIUS = 9f
        const val PILL_HALF_HEIGHT_DP = 16f
        const val COLUMN_ROW_DP = 46f
    }

    /**
     * Scratch rect overwritten before every use in draw and drawColumn.
     */
    private val pill = RectF()
}
