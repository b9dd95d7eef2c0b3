/*
 * Shows a non-touchable popup of choices above an anchor view and moves its highlight as the
 * caller reports finger positions. A caller calls show, then track repeatedly during the gesture,
 * then finish to read the highlighted index and dismiss the window. show measures the items into
 * Slots, picks a clamped left edge and hands the size to place, which records the window's screen
 * origin. track converts finger coordinates into that window's frame using the stored origin. The
 * content view draws from the same Slots and the highlighted index, so all three steps share that
 * state.
 */
package app.belvovia.inputmethod.popup

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import app.belvovia.inputmethod.theme.Palette

/**
 * 选择浮窗。两种排法。
 *
 *  **横排（默认，[vertical] = false）** —— 每项按文字各自定宽，横向排开，
 *  窗口让落指项（或整条的中心）对准手指，并夹在屏幕宽度以内。
 *
 *  **竖排（[vertical] = true）** —— 各项等高竖着一摞，宽度取最宽的标题。
 *
 * 窗口不可触（[PopupWindow.isTouchable] 关着），高亮由 [track] 根据手指坐标更新：
 * 横排只用 [fingerScreenX]，竖排还要 [fingerScreenY]。
 */
class ChoicePopup(
    private val anchor: View,
    private val palette: Palette,
    private val titleSp: Float = 17f,
) {
    /**
     * An item is drawn in the fresh colour when fresh is set, and a non-empty note adds a second,
     * smaller line beneath the title in the row layout.
     */
    class Item(val title: String, val note: String = "", val fresh: Boolean = false)

    /**
     * The slot's size is its width in the row layout and its height in the column layout, and
     * start is its offset along that same axis from the window's edge.
     */
    private class Slot(val item: Item, val size: Float) {
        var start = 0f
    }

    private val context: Context = anchor.context
    private val density = context.resources.displayMetrics.density

    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = titleSp * density }
    private val notePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11.5f * density }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    private val margin = 6f * density
    private val keyRadius = (palette.keyRadius ?: 8f) * density
    // 字大的时候内边距收窄些。
    private val sidePad = (if (titleSp > 20f) 6f else 16f) * density
    // 每项的最小宽度。
    private val minItemWidth = maxOf(40f, titleSp * 1.8f) * density

    private var items: List<Slot> = emptyList()
    /**
     * -1 means no item is highlighted. This is the value track sets on cancel or when the finger
     * misses every slot.
     */
    private var highlighted = -1

    // 窗口原点的坐标，[track] 用来把手指坐标换算到窗口内。
    private var screenLeft = 0f
    private var screenTop = 0f
    private var vertical = false

    private val content = object : View(context) {
        override fun onDraw(canvas: Canvas) = draw(canvas, width.toFloat(), height.toFloat())
    }

    /**
     * The window takes no touches or focus, so the highlight changes only through track. Clipping
     * is off so showAtLocation does not push the window back inside the screen.
     */
    private val window = PopupWindow(content).apply {
        isTouchable = false
        isFocusable = false
        isClippingEnabled = false
        elevation = 0f
    }

    val showing: Boolean get() = window.isShowing

    /**
     * 在 [fingerScreenX] 处弹出，窗口底边位于 [bottom]（相对锚视图）上方 2dp。竖排由
     * [vertical] 定。
     *
     * [initial] 是初始高亮项的下标。横排时窗口让这一项的中心对准手指；
     * [centred] 时改为让整条窗口的中心对准手指。
     */
    fun show(items: List<Item>, initial: Int, fingerScreenX: Float, bottom: Float,
             centred: Boolean = false, vertical: Boolean = false) {
        this.vertical = vertical
        highlighted = initial
        // In the column layout, initial only seeds the highlight and plays no part in placement.
        if (vertical) return showColumn(items, fingerScreenX, bottom)

        this.items = items.map { item ->
            val w = maxOf(titlePaint.measureText(item.title), notePaint.measureText(item.note))
            Slot(item, maxOf(w + sidePad * 2, minItemWidth))
        }

        var x = margin
        for (slot in this.items) { slot.start = x; x += slot.size }
        val contentWidth = x + margin

        val hasNotes = items.any { it.note.isNotEmpty() }
        val contentHeight =
            if (hasNotes) 64f * density else maxOf(52f, titleSp * 2.4f) * density

        // A negative initial anchors on the first item. An initial at or past the item count has
        // no slot to index, so it must stay below items.size.
        val anchorItem = this.items[initial.coerceAtLeast(0)]
        val anchorCentre = anchorItem.start + anchorItem.size / 2
        // Example at density 3, titleSp 17, with three minimum-width items of 120px: the starts
        // are 18, 138 and 258, and contentWidth is 396. With initial = 1 the anchor centre is 198, so a
        // finger at x = 500 gives want = 302.
        val want = fingerScreenX - (if (centred) contentWidth / 2 else anchorCentre)
        // The upper bound is raised to margin when the strip is wider than the screen, which keeps
        // coerceIn's range valid. In that case the strip is pinned at the left margin. For the
        // example on a 1080px screen, maxLeft is 666, so 302 passes through unchanged.
        val maxLeft = context.resources.displayMetrics.widthPixels - contentWidth - margin
        screenLeft = want.coerceIn(margin, maxOf(margin, maxLeft))
        place(contentWidth, contentHeight, bottom)
    }

    /** 竖排。[fingerScreenX] 只用来定窗口水平位置——高亮的落脚归 [track]。 */
    private fun showColumn(items: List<Item>, fingerScreenX: Float, bottom: Float) {
        // Rows have a fixed height. At density 3, each row is 138px and the first one starts at
        // 18px.
        val rowHeight = ROW_HEIGHT_DP * density
        this.items = items.map { Slot(it, rowHeight) }
        var y = margin
        for (slot in this.items) { slot.start = y; y += slot.size }

        // 宽度取最宽的标题。
        val maxText = items.fold(titlePaint.measureText(items.first().title)) { acc, it ->
            maxOf(acc, titlePaint.measureText(it.title))
        }
        val width = maxOf(maxText + sidePad * 2, minItemWidth) + margin * 2
        val maxLeft = context.resources.displayMetrics.widthPixels - width - margin
        screenLeft = (fingerScreenX - width / 2).coerceIn(margin, maxOf(margin, maxLeft))
        place(width, y + margin, bottom)
    }

    /** 按给定宽高显示窗口，底边在 [bottom] 上方 2dp，并记下窗口顶边的屏幕坐标。 */
    private fun place(contentWidth: Float, contentHeight: Float, bottom: Float) {
        val anchorLoc = IntArray(2)
        anchor.getLocationInWindow(anchorLoc)
        // top is measured in the anchor's coordinates, leaving a 2dp gap between the window's
        // bottom edge and bottom.
        val top = bottom - contentHeight - 2f * density

        window.width = contentWidth.toInt()
        window.height = contentHeight.toInt()
        window.showAtLocation(anchor, Gravity.NO_GRAVITY,
            screenLeft.toInt(), (anchorLoc[1] + top).toInt())
        // The window is positioned with the anchor's window location, but screenTop is taken from
        // its screen location because track receives screen coordinates.
        anchor.getLocationOnScreen(anchorLoc)
        screenTop = anchorLoc[1] + top
    }

    /**
     * 按手指坐标更新高亮项；落在各项之外或 [cancelled] 时为 -1。
     * 竖排还要用竖直坐标 [fingerScreenY]。
     */
    fun track(fingerScreenX: Float, cancelled: Boolean, fingerScreenY: Float = 0f) {
        // The row layout hit-tests only x, so the highlight becomes -1 as soon as the finger
        // leaves every slot horizontally.
        val next = when {
            cancelled -> -1
            !vertical -> {
                val local = fingerScreenX - screenLeft
                items.indexOfFirst { local >= it.start && local < it.start + it.size }
            }
            else -> {
                val local = fingerScreenX - screenLeft
                // 横向超出窗口两侧一定距离时取消高亮。
                if (local < -SIDE_SLOP_DP * density || local > window.width + SIDE_SLOP_DP * density) {
                    -1
                } else {
                    val localY = fingerScreenY - screenTop
                    // Below the window the current highlight is kept, and above it the first row
                    // is chosen. Landing in the top or bottom margin selects the first or last
                    // row.
                    if (localY >= window.height) highlighted
                    else if (localY < 0) 0
                    else items.indexOfFirst { localY >= it.start && localY < it.start + it.size }
                        .let { if (it < 0) (if (localY < margin) 0 else items.lastIndex) else it }
                }
            }
        }
        // The view is invalidated only when the index actually changes, so repeated calls with the
        // same result cause no redraw.
        if (next != highlighted) {
            highlighted = next
            content.invalidate()
        }
    }

    /** 返回高亮项的下标，没有则为 null；并收起窗口。 */
    fun finish(): Int? {
        // Both -1 and an index left over from an earlier list that falls outside the current items
        // become null.
        val hit = highlighted.takeIf { it in items.indices }
        window.dismiss()
        return hit
    }

    private fun draw(canvas: Canvas, width: Float, height: Float) {
        // The shadow is the same rounded rectangle drawn 1dp lower. Shortening the surface by 1dp
        // leaves a 1dp shadow band visible along the bottom.
        val corner = (palette.boardRadius ?: 12f) * density
        // 先画下移 1dp 的阴影，再盖上表面。
        fill.color = palette.keyShadow
        canvas.drawRoundRect(0f, density, width, height, corner, corner, fill)
        fill.color = palette.surface
        canvas.drawRoundRect(0f, 0f, width, height - density, corner, corner, fill)

        if (vertical) return drawColumn(canvas, width)

        for ((i, slot) in items.withIndex()) {
            if (i == highlighted) {
                rect.set(slot.start, margin, slot.start + slot.size, height - margin - density)
                fill.color = palette.accent
                canvas.drawRoundRect(rect, keyRadius, keyRadius, fill)
            }
            val cx = slot.start + slot.size / 2
            val item = slot.item

            titlePaint.textAlign = Paint.Align.CENTER
            titlePaint.color = if (item.fresh) palette.fresh else palette.text
            // Without a note, the baseline is placed 0.35 of the text size below the centre so the
            // glyphs look vertically centred. With a note, title and note sit on fixed 29dp and
            // 48dp baselines inside the 64dp height.
            val textY = if (item.note.isEmpty()) height / 2 + titleSp * 0.35f * density
                        else 29f * density
            canvas.drawText(item.title, cx, textY, titlePaint)

            if (item.note.isNotEmpty()) {
                notePaint.textAlign = Paint.Align.CENTER
                notePaint.color = palette.gloss
                canvas.drawText(item.note, cx, 48f * density, notePaint)
            }
        }
    }

    /** 竖排绘制。 */
    private fun drawColumn(canvas: Canvas, width: Float) {
        // Only the title is drawn in the column layout, centred horizontally and vertically within
        // each row by the same 0.35 offset.
        titlePaint.textAlign = Paint.Align.CENTER
        for ((i, slot) in items.withIndex()) {
            if (i == highlighted) {
                rect.set(margin, slot.start, width - margin, slot.start + slot.size)
                fill.color = palette.accent
                canvas.drawRoundRect(rect, keyRadius, keyRadius, fill)
            }
            titlePaint.color = if (slot.item.fresh) palette.fresh else palette.text
            canvas.drawText(slot.item.title, width / 2,
                slot.start + slot.size / 2 + titleSp * 0.35f * density, titlePaint)
        }
    }

    /**
     * Both values are in dp and are multiplied by density where they are used.
     */
    private companion object {
        const val ROW_HEIGHT_DP = 46f
        const val SIDE_SLOP_DP = 24f
    }
}
