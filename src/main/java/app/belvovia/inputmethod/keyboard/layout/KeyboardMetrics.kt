package app.belvovia.inputmethod.keyboard.layout

import android.graphics.RectF

/**
 * Geometry for one keyboard: row pitch, gaps, key rectangles for a set of rows
 * and the bounds of the side column.
 */
class KeyboardMetrics(
    /** Screen density. */
    val density: Float,
    /** Keyboard height as % of the pitch implied by natural 54dp rows. */
    heightPercent: Int,
    /** Key corner radius in dp; 7dp when null. */
    keyRadius: Float? = null,
) {
    private companion object {
        const val ROWS = 4
        const val ROW_HEIGHT_DP = 54f
    }

    // dp-derived gaps scale with density because every other size here does.
    val gapX = 2.5f * density
    val gapY = 4f * density
    val topPadding = 4f * density

    /** Key corner radius in px. */
    val radius = (keyRadius ?: 7f) * density

    /** Downward offset of a key's shadow, in px. */
    val shadowOffset = 1f * density

    /** Horizontal inset at the keyboard's edges. */
    private val edge = 2f * density

    var rowHeight = rowHeightFor(heightPercent)
        private set

    /** Height of the rows at 100%. */
    val baseHeight: Float
        get() = density * ROW_HEIGHT_DP * ROWS

    /** Total keyboard height in px. */
    val height: Int
        get() = (topPadding + rowHeight * ROWS + gapY).toInt()

    fun setHeightPercent(percent: Int) { rowHeight = rowHeightFor(percent) }

    /**
     * Lays out [rows] into key rects; with [side] the top three rows start
     * after the side column's 1.5 units, otherwise each row is centred.
     */
    fun layout(rows: List<List<Key>>, side: Boolean, width: Int): List<KeySlot> {
        // A zero width would give a negative unit and inverted rects, so no slots are made.
        if (width == 0) return emptyList()
        val unit = unit(width)
        // More than four rows share the height of four: five rows each get 4/5 of rowHeight. Fewer
        // rows keep the full pitch.
        val rowHeight = rowHeight * ROWS / maxOf(ROWS, rows.size)
        return rows.flatMapIndexed { index, keys ->
            var x = edge + (if (side && index < KeyboardLayout.SIDE_ROWS) KeyboardLayout.SIDE_WIDTH else (KeyboardLayout.UNITS_PER_ROW - keys.sumOf { it.weight.toDouble() }.toFloat()) / 2) * unit
            val top = topPadding + index * rowHeight + gapY / 2
            // The right edge is computed before x advances, so the next key starts where this
            // one's span ends. gapX is taken off both sides.
            keys.map { key -> KeySlot(key, RectF(x + gapX, top, (x + key.weight * unit - gapX).also { x += key.weight * unit }, top + rowHeight - gapY)) }
        }
    }

    /** Bounds of the side column, beside the top three rows. */
    fun sideBounds(width: Int) = RectF(
        edge + gapX,
        topPadding + gapY / 2,
        edge + unit(width) * KeyboardLayout.SIDE_WIDTH - gapX,
        topPadding + KeyboardLayout.SIDE_ROWS * rowHeight - gapY / 2,
    )

    /**
     * One unit is a tenth of the width left inside the edge insets.
     */
    private fun unit(width: Int) = (width - 2 * edge) / KeyboardLayout.UNITS_PER_ROW

    /**
     * At density 2 and 100%, a row is 108px.
     */
    private fun rowHeightFor(percent: Int) = density * ROW_HEIGHT_DP * percent / 100f
}
