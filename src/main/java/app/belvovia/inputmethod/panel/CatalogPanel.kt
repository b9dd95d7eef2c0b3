/*
 * Shows a scrollable grid of emoji, kaomoji or symbols with category tabs, and turns taps, swipes
 * and long presses into commit, delete and close actions. onSizeChanged fills the RectFs that both
 * drawing and onTap read. columns() and rowHeight() are shared by drawGrid and itemAt, so the
 * cells drawn and the cells hit always agree. The companion keeps the chosen sections, the top tab
 * and the lock across instances. onTouchEvent tracks the pressed item for the zoom bubble before
 * passing events to the base view, and while the choice popup shows it takes every event itself.
 */
package app.belvovia.inputmethod.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import app.belvovia.inputmethod.core.store.Catalog
import app.belvovia.inputmethod.core.store.CatalogSection
import app.belvovia.inputmethod.keyboard.Haptics
import app.belvovia.inputmethod.keyboard.layout.Key
import app.belvovia.inputmethod.keyboard.paint.KeyIcons
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.panel.base.PanelView
import app.belvovia.inputmethod.panel.base.Tabs
import app.belvovia.inputmethod.popup.ChoicePopup
import app.belvovia.inputmethod.theme.Palette
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The emoji catalogue or the symbol panel: a grid of items, category tabs,
 * swipes between categories and a long press for skin tones.
 *
 * Layout, top to bottom:
 *
 *   tab bar      – drawn only for the emoji catalogue (Emoji / 颜文字)
 *   grid         – the items
 *   category bar – full width on the bottom
 *
 * Symbol panels for the left thumb move the categories and a return key into
 * a column on the left instead; the side column on the right then keeps only
 * delete and the lock.
 */
internal class CatalogPanel(
    context: Context,
    palette: Palette,
    actions: PanelActions,
    headerHeight: Float,
    kind: PanelKind,
    leftThumb: Boolean,
) : PanelView(context, palette, actions, headerHeight) {

    private val symbols = kind == PanelKind.SYMBOLS

    /** Symbol panels for the left thumb trade bottom categories for a left strip. */
    private val leftColumn = symbols && leftThumb
    override val hasHeader: Boolean get() = !symbols

    /**
     * Picks the catalogue group that Catalog.group and Catalog.common read from.
     */
    private val groupName = if (symbols) Catalog.SYMBOLS else Catalog.EMOJI

    /** The sections this panel offers, with 常用 filled from recent use. */
    private val all: List<CatalogSection> = Catalog.group(groupName).map { section ->
        if (section.name == Catalog.COMMON) {
            // A stored list, even an empty one, replaces the built-in items.
            CatalogSection(section.group, section.name, Catalog.common(context, groupName) ?: section.items)
        } else section
    }
    /**
     * emoji keeps every section except those named KAOMOJI, and kaomoji keeps only those, so the
     * two top tabs split all.
     */
    private val emoji = all.filter { it.name != Catalog.KAOMOJI }
    private val kaomoji = all.filter { it.name == Catalog.KAOMOJI }

    // ----- Geometry -----

    private val grid = RectF()
    /**
     * In the left-column layout its height collapses to zero at the bottom edge, so the test y >
     * bottom.top can never match there.
     */
    private val bottom = RectF()
    /**
     * Stays empty on the emoji catalogue, which has no side column.
     */
    private val side = RectF()
    /**
     * categoryColumn and back are only set for the left column; elsewhere they stay empty, and an
     * empty RectF contains no point, so onTap skips them.
     */
    private val categoryColumn = RectF()
    private val back = RectF()
    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val popup = ChoicePopup(this, palette, titleSp = 26f)
    /**
     * The strings shown in the popup; the index that popup.finish returns selects from this list.
     */
    private var choices: List<String> = emptyList()
    /**
     * Horizontal offset applied to the grid while a swipe is in progress; onSwipeEnd resets it to
     * zero.
     */
    private var swipeDx = 0f

    /**
     * The vertical scroller reacts only to touches inside the grid.
     */
    private val gridScroll = scrollable(horizontal = false) { x, y -> grid.contains(x, y) }

    /** The top header tabs (emoji catalogue only). */
    private val top = Tabs(
        ink = ink,
        scroll = scrollable(horizontal = true) { _, _ -> false },
        style = Tabs.Style.UNDERLINE,
    ).apply { labels = listOf("Emoji", "颜文字"); selected = emojiTop }

    /** The category bar — or the categories occupying the left column. */
    private val categories = if (leftColumn) {
        Tabs(
            ink = ink,
            scroll = scrollable(horizontal = false) { x, y -> categoryColumn.contains(x, y) },
            style = Tabs.Style.COLUMN,
        )
    } else {
        Tabs(
            ink = ink,
            scroll = scrollable(horizontal = true) { x, y -> bottomTabsContain(x, y) },
            style = Tabs.Style.PILL,
        )
    }.apply {
        // sections() reads top.selected, which is why top must be initialised before this block.
        labels = sections().map { it.name }
        // The stored index is clamped to the current labels: 7 with 5 labels gives 4, and an empty
        // list gives coerceIn(0, 0) = 0.
        selected = (if (symbols) symbolSection else emojiSection)
            .coerceIn(0, (labels.size - 1).coerceAtLeast(0))
    }

    private fun sections(): List<CatalogSection> =
        if (symbols) all else if (top.selected == 1) kaomoji else emoji

    /**
     * Null when the selected index is out of range, for example when there are no sections.
     */
    private val section: CatalogSection?
        get() = sections().getOrNull(categories.selected)

    /** The category strip leaves room for the key at its right end. */
    private fun bottomTabsContain(x: Float, y: Float): Boolean =
        y > bottom.top && x < bottom.right - ink.dp(BOTTOM_KEY_DP)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val bottomHeight = ink.dp(BOTTOM_DP)
        // Default: a full-width strip of BOTTOM_DP along the bottom edge, which the branches below
        // override or share.
        bottom.set(0f, h - bottomHeight, w.toFloat(), h.toFloat())
        if (leftColumn) {
            // For example w = 1100 px gives a column of 200 px, so the grid runs from 200 to 900
            // and the side column takes 900 to 1100.
            val column = w / SIDE_FRACTION
            bottom.set(0f, h.toFloat(), w.toFloat(), h.toFloat())
            categoryColumn.set(0f, 0f, column, h - bottomHeight)
            back.set(0f, h - bottomHeight, column, h.toFloat())
            side.set(w - column, 0f, w.toFloat(), h.toFloat())
            grid.set(column, 0f, side.left, h.toFloat())
            // Bounds for the left column are fixed here; the bottom-bar layouts set theirs in
            // drawBottom on every frame.
            categories.setBounds(categoryColumn.left, categoryColumn.top, categoryColumn.right, categoryColumn.bottom)
        } else if (symbols) {
            // The side column stops at the bottom bar. The grid fills everything to its left, with
            // no header above it.
            side.set(w - w / SIDE_FRACTION, 0f, w.toFloat(), h - bottomHeight)
            grid.set(0f, 0f, side.left, h - bottomHeight)
        } else {
            grid.set(0f, headerHeight, w.toFloat(), h - bottomHeight)
        }
        // Row geometry depends on the size, so an old scroll offset would no longer match.
        gridScroll.reset()
    }

    // ----- Grid geometry -----

    /** Columns for the current section. */
    private fun columns(): Int {
        val items = section ?: return 1
        if (!symbols) return if (items.name == Catalog.KAOMOJI) 3 else 8
        // Rough width of the longest item: 6 per ASCII character and 10 per other character, so
        // "abc" scores 18. An empty section counts as 10.
        val longest = items.items.maxOfOrNull { text -> text.sumOf { if (it.code < 128) 6 else 10 } } ?: 10
        return when {
            // Short items get 6 columns only if each is at least MIN_CELL_DP wide. At density 3
            // that means 120 px, so a 600 px grid (100 px cells) falls back to 4.
            longest <= 20 -> if (grid.width() / 6 >= ink.dp(MIN_CELL_DP)) 6 else 4
            longest <= 50 -> 4
            else -> 2
        }
    }

    /**
     * Symbol rows fill a quarter of the grid height, 8-column emoji cells are square, and kaomoji
     * rows are BOTTOM_DP tall.
     */
    private fun rowHeight(columns: Int): Float = when {
        symbols -> grid.height() / 4
        columns == 8 -> grid.width() / 8
        else -> ink.dp(BOTTOM_DP)
    }

    /**
     * The pressed bubble is drawn last so it sits over the grid and the bars.
     */
    override fun onDraw(canvas: Canvas) {
        if (!symbols) drawHeader(canvas, top)
        drawGrid(canvas)
        if (symbols) drawSide(canvas)
        drawBottom(canvas)
        drawPressed(canvas)
    }

    private fun drawGrid(canvas: Canvas) {
        val items = section?.items ?: emptyList()
        val columns = columns()
        val columnWidth = grid.width() / columns
        val rowHeight = rowHeight(columns)
        // Rounds up: 17 items in 8 columns make 3 rows.
        val rows = (items.size + columns - 1) / columns
        // The scroll limit is refreshed from the current section only when the grid is drawn.
        gridScroll.max = rows * rowHeight - grid.height()
        // Text size is 27 for 8-column emoji, 22 for 5 or more columns, and 16 otherwise.
        val size = if (!symbols && columns == 8) 27f else if (columns >= 5) 22f else 16f

        canvas.save()
        canvas.clipRect(grid)
        canvas.translate(swipeDx, 0f)
        // Only visible rows are drawn: offset 250 and row height 100 give a first row of 2 and a
        // last row of (250 + 400) / 100 = 6 for a 400 px grid, capped at rows - 1.
        val first = (gridScroll.offset / rowHeight).toInt()
        // The last partial row is drawn too.
        val lastDrawn = ((gridScroll.offset + grid.height()) / rowHeight).toInt()
        for (row in first..minOf(lastDrawn, rows - 1)) {
            val y = grid.top + row * rowHeight - gridScroll.offset
            for (column in 0 until columns) {
                val index = row * columns + column
                // Stops at the end of the items, in the partly filled last row.
                val text = items.getOrNull(index) ?: break
                val x = grid.left + (column + 0.5f) * columnWidth
                ink.text(canvas, text, size, palette.text, x, y + rowHeight / 2, maxWidth = columnWidth - ink.dp(8f))
            }
            // Symbols get a divider under every row and between columns; emoji get none.
            if (symbols) ink.line(canvas, grid.left, y + rowHeight, grid.right, y + rowHeight, palette.faint)
        }
        if (symbols) {
            for (column in 1 until columns) {
                val x = grid.left + columnWidth * column
                ink.line(canvas, x, grid.top, x, grid.bottom, palette.faint)
            }
        }
        // Undoes the clip and the swipe translation so the bars are drawn unshifted.
        canvas.restore()
    }

    private fun drawSide(canvas: Canvas) {
        ink.fill.color = palette.functionalKey
        canvas.drawRect(side, ink.fill)
        val x = side.centerX()
        // With 3 slots the slots hold return, delete and lock; the left-column layout drops return
        // and keeps 2.
        val cell = side.height() / sideSlots()
        // Without the left column, the first slot holds the return key.
        val top = if (leftColumn) 0 else 1
        if (!leftColumn) ink.text(canvas, "返回", 16f, palette.text, x, side.top + cell * 0.5f)
        keyPaint.color = palette.text
        KeyIcons.draw(canvas, Key.Backspace, x, side.top + cell * (top + 0.5f), ink.dp(24f), keyPaint)
        // The lock icon is drawn in the brand colour while the panel stays open after each pick.
        ink.icon(
            canvas,
            if (locked) PanelIcons.Icon.LOCK else PanelIcons.Icon.UNLOCK,
            x,
            side.top + cell * (top + 1.5f),
            24f,
            if (locked) palette.brand else palette.text,
        )
        for (i in 1 until sideSlots()) {
            ink.line(canvas, side.left, side.top + cell * i, side.right, side.top + cell * i, palette.faint)
        }
    }

    private fun sideSlots(): Int = if (leftColumn) 2 else 3

    private fun drawLeftColumn(canvas: Canvas) {
        ink.fill.color = palette.functionalKey
        canvas.drawRect(categoryColumn, ink.fill)
        canvas.drawRect(back, ink.fill)
        categories.draw(canvas)
        // The return cell sits under the category column, separated by an inset divider.
        ink.line(canvas, back.left + ink.dp(12f), back.top, back.right - ink.dp(12f), back.top, palette.faint)
        ink.text(canvas, "返回", 16f, palette.text, back.centerX(), back.centerY())
    }

    private fun drawBottom(canvas: Canvas) {
        if (leftColumn) {
            drawLeftColumn(canvas)
            return
        }
        ink.fill.color = palette.functionalKey
        canvas.drawRect(bottom, ink.fill)
        val splitX = bottom.right - ink.dp(BOTTOM_KEY_DP)
        // The tabs stop BOTTOM_KEY_DP short of the right edge, matching bottomTabsContain and the
        // right-end key test in onTap.
        categories.setBounds(bottom.left, bottom.top, splitX, bottom.bottom)
        categories.draw(canvas)
        ink.line(canvas, splitX, bottom.top + ink.dp(12f), splitX, bottom.bottom - ink.dp(12f), palette.faint)
        val center = (splitX + bottom.right) / 2
        // The right-end key shows a keyboard icon on symbol panels, where a tap closes the panel,
        // and a backspace icon on emoji, where it deletes.
        if (symbols) {
            ink.icon(canvas, PanelIcons.Icon.KEYBOARD, center, bottom.centerY(), 24f, palette.text)
        } else {
            keyPaint.color = palette.text
            KeyIcons.draw(canvas, Key.Backspace, center, bottom.centerY(), ink.dp(24f), keyPaint)
        }
    }

    // ----- Input -----

    private var pressed: String? = null
    /**
     * The pressed item's cell in view coordinates, used for the bubble and as the popup anchor.
     */
    private val pressedCell = RectF()

    /**
     * The checks run in order, so the header and the right-end key win over the category tabs, and
     * the grid is tested last.
     */
    override fun onTap(x: Float, y: Float) {
        if (!symbols && y < headerHeight) {
            top.indexAt(x)?.let { chooseTop(it) }
            return
        }
        if (y > bottom.top && x > bottom.right - ink.dp(BOTTOM_KEY_DP)) {
            // The key at the right end of the bottom bar.
            if (symbols) actions.closePanel() else actions.deleteBackward()
            return
        }

        if (y > bottom.top || categoryColumn.contains(x, y)) {
            categories.indexAt(x, y)?.let { chooseCategory(it) }
            return
        }

        // back begins exactly where categoryColumn ends, and RectF excludes its bottom edge, so a
        // point on that border belongs to back.
        if (back.contains(x, y)) {
            actions.closePanel()
            return
        }

        if (symbols && side.contains(x, y)) {
            val cell = side.height() / sideSlots()
            // The left column has no return slot, so 1 is added to shift the slots. In the normal
            // layout the third slot is 2 and toggles the lock; in the left column the first slot
            // gives 0 + 1 = 1 and deletes.
            when (((y - side.top) / cell).toInt() + if (leftColumn) 1 else 0) {
                0 -> actions.closePanel()
                1 -> actions.deleteBackward()
                else -> locked = !locked
            }
            return
        }

        if (grid.contains(x, y)) tapGrid(x, y)
    }

    /**
     * Stores the choice in the companion so a new panel reopens on the same section.
     */
    private fun chooseCategory(index: Int) {
        categories.selected = index
        if (symbols) symbolSection = index else emojiSection = index
        gridScroll.reset()
    }

    /**
     * With 9 emoji categories, the last selected and step 1, the target 9 is out of range, yet
     * this is true if the kaomoji tab has sections.
     */
    private fun hasNeighbour(step: Int): Boolean {
        // Past the last emoji category lies the kaomoji tab, and back again.
        val target = categories.selected + step
        if (target in 0 until categories.labels.size) return true
        if (symbols) return false
        return if (step > 0) top.selected == 0 && kaomoji.isNotEmpty()
        else top.selected == 1 && emoji.isNotEmpty()
    }

    /**
     * Stepping back from kaomoji calls chooseTop(0), which resets the category to 0, and only then
     * selects the last emoji category.
     */
    private fun stepCategory(step: Int) {
        if (!hasNeighbour(step)) return
        val target = categories.selected + step
        when {
            target in 0 until categories.labels.size -> chooseCategory(target)
            step > 0 -> chooseTop(1)
            else -> { chooseTop(0); chooseCategory(categories.labels.lastIndex) }
        }
        // Scrolls the tab strip so the newly selected tab is visible.
        categories.reveal(categories.selected)
    }

    override fun swipeable(x: Float, y: Float): Boolean = grid.contains(x, y)

    /**
     * A negative dx means the finger moved left, which leads to the next category.
     */
    override fun onSwipe(dx: Float) {
        release() // a slide is not a tap
        // Without a page to reveal, the grid follows the finger only a third of the way.
        val step = if (dx < 0) 1 else -1
        swipeDx = if (hasNeighbour(step)) dx else dx / 3
    }

    override fun onSwipeEnd(flungLeft: Boolean, cancelled: Boolean) {
        val dx = swipeDx
        swipeDx = 0f
        if (cancelled) return
        // With SWIPE_FRACTION 5 and a 1000 px grid, a drag counts as far beyond 200 px. A damped
        // dx rarely gets that far, and stepCategory rejects it anyway.
        val far = abs(dx) > grid.width() / SWIPE_FRACTION
        when {
            // A fling to the left pages even a little way.
            dx < 0 && (far || flungLeft) -> stepCategory(1)
            dx > 0 && far -> stepCategory(-1)
        }
    }

    /**
     * Does nothing for the tab already shown. Otherwise it reloads the category labels and starts
     * at category 0, storing both in the companion.
     */
    private fun chooseTop(index: Int) {
        if (index == top.selected) return
        top.selected = index
        emojiTop = index
        categories.labels = sections().map { it.name }
        categories.selected = 0
        emojiSection = 0
        gridScroll.reset()
    }

    /** The item (if any) under a point, and its cell. */
    private fun itemAt(x: Float, y: Float, cell: RectF): String? {
        // The cell ignores swipeDx and uses the same columns and row height as drawGrid.
        if (!grid.contains(x, y)) return null
        val columns = columns()
        val rowHeight = rowHeight(columns)
        val columnWidth = grid.width() / columns
        val row = ((y - grid.top + gridScroll.offset) / rowHeight).toInt()
        // The column is clamped to the last column; the row is not, and getOrNull returns null
        // past the last item.
        val column = ((x - grid.left) / columnWidth).toInt().coerceIn(0, columns - 1)
        val text = section?.items?.getOrNull(row * columns + column) ?: return null
        val top = grid.top + row * rowHeight - gridScroll.offset
        cell.set(
            grid.left + column * columnWidth,
            top,
            grid.left + (column + 1) * columnWidth,
            top + rowHeight,
        )
        return text
    }

    private fun tapGrid(x: Float, y: Float) {
        // Uses scratch because a tap needs the item, not its cell.
        val text = itemAt(x, y, scratch) ?: return
        commit(text)
    }

    /**
     * Every commit is recorded with Catalog.recordUse, the source of the common list.
     */
    private fun commit(text: String) {
        actions.commitText(text)
        Catalog.recordUse(context, text)
        // The symbol panel closes after one item unless it is locked.
        if (symbols && !locked) actions.closePanel()
    }

    /** The zoom bubble over the pressed item. */
    private val bubble = RectF()
    /**
     * A throwaway cell for itemAt when the caller only needs the item.
     */
    private val scratch = RectF()

    // Where the press began, to tell a slide from a tap.
    private var downX = 0f
    private var downY = 0f

    /**
     * pressed becomes null when the touch lands past the last item or outside the grid.
     */
    private fun press(x: Float, y: Float) {
        pressed = itemAt(x, y, pressedCell)
        downX = x
        downY = y
        invalidate()
    }

    /**
     * Redraws only when there was a bubble to remove.
     */
    private fun release() {
        if (pressed == null) return
        pressed = null
        invalidate()
    }

    /**
     * tracking stays false until the finger moves SLOP_DP from holdRawX, so small jitter leaves
     * the popup on choice 0.
     */
    private var holdRawX = 0f
    private var tracking = false

    /**
     * A hold with no pressed item does nothing. Symbols offer only the item itself; emoji add the
     * skin tones that Catalog.skinTones returns.
     */
    override fun onHold(x: Float, y: Float, rawX: Float) {
        val base = pressed ?: return
        Haptics.hold(context)
        holdRawX = rawX
        tracking = false
        choices = listOf(base) + if (symbols) emptyList() else Catalog.skinTones(base)
        // The popup is anchored at the pressed cell's centre in screen x and at the cell's top.
        popup.show(choices.map { ChoicePopup.Item(it) }, 0, screenCentreX(), pressedCell.top)
        invalidate()
    }

    /**
     * Reused so no array is allocated on each hold.
     */
    private val location = IntArray(2)

    private fun screenCentreX(): Float {
        getLocationOnScreen(location)
        return location[0] + pressedCell.centerX()
    }

    /** While the choice popup shows, sliding picks a choice. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While the popup shows, every event is consumed here and none reaches the base view.
        if (popup.showing) {
            when (event.actionMasked) {
                MotionEvent.ACTION_UP -> {
                    // Commits the chosen entry when finish returns an index, then clears the
                    // press.
                    popup.finish()?.let { commit(choices[it]) }
                    release()
                }
                MotionEvent.ACTION_MOVE -> {
                    if (abs(event.rawX - holdRawX) > ink.dp(SLOP_DP)) tracking = true
                    if (tracking) {
                        // The second argument is true once the finger is more than one cell height
                        // below the pressed cell.
                        popup.track(event.rawX, event.y > pressedCell.bottom + pressedCell.height())
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    popup.finish()
                    release()
                }
            }
            return true
        }
        // The press is recorded before the base view sees the down event, so onHold can find the
        // pressed item.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            press(event.x, event.y)
        } else if (event.actionMasked == MotionEvent.ACTION_MOVE &&
            hypot(event.x - downX, event.y - downY) > ink.dp(SLOP_DP)
        ) {
            // Slid off the key: the press is not a tap anymore.
            release()
        }
        // The base view gets every event after this bookkeeping, including the down that started
        // the press.
        val taken = super.onTouchEvent(event)
        // The bubble is cleared after the base view has handled the end of the gesture.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            release()
        }
        return taken
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dismisses the popup if the view is removed while it shows.
        if (popup.showing) popup.finish()
    }

    private fun drawPressed(canvas: Canvas) {
        val text = pressed ?: return
        if (popup.showing) return
        // The bubble is 15% of the cell width wider on each side and 1.15 times the cell height. A
        // 100 by 120 cell at top 300 gives margin 15 and height 138, ending 2 dp above the cell.
        val margin = pressedCell.width() * 0.15f
        val height = pressedCell.height() * 1.15f
        val top = pressedCell.top - ink.dp(2f)

        // Clamped to the view. For a cell near the top, the bottom is kept at least height from 0
        // so the bubble keeps its full height.
        bubble.set(
            (pressedCell.left - margin).coerceAtLeast(0f),
            (top - height).coerceAtLeast(0f),
            (pressedCell.right + margin).coerceAtMost(width.toFloat()),
            top.coerceAtLeast(height),
        )
        // The shadow is drawn one density unit lower, then the surface is drawn over it at the
        // real position.
        bubble.offset(0f, ink.density)
        ink.round(canvas, bubble, 12f, palette.keyShadow)
        bubble.offset(0f, -ink.density)
        ink.round(canvas, bubble, 12f, palette.surface)
        ink.text(canvas, text, if (symbols) 26f else 36f, palette.text, bubble.centerX(), bubble.centerY(), maxWidth = bubble.width() - ink.dp(8f))
    }

    private companion object {
        /**
         * Height of the bottom bar, also used as the kaomoji row height.
         */
        const val BOTTOM_DP = 52f
        const val BOTTOM_KEY_DP = 60f
        const val MIN_CELL_DP = 40f
        const val SWIPE_FRACTION = 5f
        /**
         * Side and left columns are w / 5.5 wide.
         */
        const val SIDE_FRACTION = 5.5f
        const val SLOP_DP = 10f

        /** Kept across panel instances. */
        var emojiSection = 0
        /**
         * Kept apart from emojiSection so each panel kind restores its own category.
         */
        var symbolSection = 0
        /** The top tabs only exist on the emoji catalogue. */
        var emojiTop = 0
        /**
         * Shared by every symbol panel; while true, commit leaves the panel open.
         */
        var locked = false
    }
}
