package app.belvovia.inputmethod.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.panel.base.PanelView
import app.belvovia.inputmethod.panel.base.Tabs
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.ToolbarTool
import app.belvovia.inputmethod.theme.Palette

/**
 * The panel for customising the toolbar: which tools sit on it, and in what order.
 */
internal class ToolbarPanel(
    context: Context,
    palette: Palette,
    actions: PanelActions,
    headerHeight: Float,
    /** What was on the toolbar when it opened — handed back only if it changed. */
    private val saved: List<ToolbarTool>,
) : PanelView(context, palette, actions, headerHeight) {

    private val tabs = Tabs(ink, scrollable(true) { _, _ -> false }, Tabs.Style.UNDERLINE).apply {
        labels = listOf("定制工具栏")
    }
    private val card = RectF()
    private val scroll = scrollable(false) { x, y -> card.contains(x, y) }

    /** What is on the bar right now. Starts as what came in, and is handed back
     *  once on close. */
    private var placed = saved

    private val sectionTitle get() = ink.dp(34f)
    private val cellHeight get() = ink.dp(68f)
    /** Five across. */
    private val columns = 5
    /**
     * Ceiling division with at least one row, so an empty bar keeps a row for its hint: 0 tools
     * gives 1 row, 7 give 2.
     */
    private fun rows(count: Int) = maxOf(1, (count + columns - 1) / columns)

    // Content layout, computed from the number of tools.
    private val allTop get() = sectionTitle + rows(placed.size) * cellHeight
    // Two sections: the tools on the bar, and every tool there is to add.
    private val contentHeight get() = allTop + sectionTitle +
        rows(ToolbarTool.entries.size) * cellHeight + ink.dp(8f)

    /**
     * List equality compares order too, so a changed order is saved, and a reset back to the
     * opening list saves nothing.
     */
    override fun onBack() {
        actions.closePanel()
        if (placed != saved) actions.setChoice(Settings.KEY_TOOLBAR, ToolbarTool.format(placed))
    }

    override fun onDraw(canvas: Canvas) {
        drawHeader(canvas, tabs, leftIcon = PanelIcons.Icon.CHECK)
        // The "reset to default" option in the header.
        ink.text(canvas, RESET, 14f, palette.brand,
            width - ink.dp(RESET_WIDTH_DP) / 2f, headerHeight / 2f)

        card.set(ink.dp(10f), headerHeight, width - ink.dp(10f), height - ink.dp(8f))
        ink.round(canvas, card, 16f, palette.surface)

        // The scroll range is how far the two sections overflow the card.
        scroll.max = contentHeight - card.height()
        // Keep the scrolled content inside the card.
        canvas.save()
        canvas.clipRect(card)

        // The tools on the bar, in their order, at the top; every tool below.
        val y = card.top - scroll.offset
        drawTitle(canvas, "工具栏（按这个顺序排）", y)
        if (placed.isEmpty()) {
            ink.text(canvas, "中间空着，从下面加", 13f, palette.gloss,
                card.centerX(), y + sectionTitle + cellHeight / 2f)
        }
        placed.forEachIndexed { i, tool -> drawCell(canvas, tool, i, y + sectionTitle, Badge.REMOVE) }

        drawTitle(canvas, "全部工具（点一下加到末尾）", allTop + y)
        ToolbarTool.entries.forEachIndexed { i, tool ->
            drawCell(canvas, tool, i, allTop + y + sectionTitle,
                if (tool in placed) Badge.PLACED else Badge.ADD)
        }
        canvas.restore()
    }

    private fun drawTitle(canvas: Canvas, text: String, top: Float) {
        ink.textStart(canvas, text, 12f, palette.gloss,
            card.left + ink.dp(16f), top + sectionTitle / 2 + ink.dp(4f), card.right - ink.dp(16f))
    }

    private enum class Badge { REMOVE, ADD, PLACED }

    private fun cellWidth() = card.width() / columns

    private fun drawCell(canvas: Canvas, tool: ToolbarTool, index: Int, top: Float, badge: Badge) {
        // Row-major grid: index 7 sits in column 2 of row 1, centred by the +0.5.
        val x = card.left + cellWidth() * (index % columns + 0.5f)
        val y = top + cellHeight * (index / columns + 0.5f)
        // This local placed holds the badge state and shadows the list.
        val placed = badge == Badge.PLACED
        ink.icon(canvas, tool.icon, x, y - ink.dp(10f), 26f,
            if (placed) palette.brand else palette.text)
        ink.text(canvas, tool.label, 12f, if (placed) palette.brand else palette.gloss,
            x, y + ink.dp(18f), maxWidth = cellWidth() - ink.dp(4f))

        // − on a tool on the bar, + on one to add, ✓ on one already on the bar.
        val bx = x + ink.dp(17f)
        val by = y - ink.dp(24f)
        ink.fill.color = if (placed) palette.brand else palette.functionalKey
        canvas.drawCircle(bx, by, ink.dp(7.5f), ink.fill)
        val mark = when (badge) {
            Badge.REMOVE -> PanelIcons.Icon.MINUS
            Badge.ADD -> PanelIcons.Icon.PLUS
            Badge.PLACED -> PanelIcons.Icon.CHECK
        }
        ink.icon(canvas, mark, bx, by, 13f, if (placed) palette.onBrand else palette.text)
    }

    override fun onTap(x: Float, y: Float) {
        val inset = ink.dp(RESET_WIDTH_DP)
        if (y < headerHeight) {
            // Restore defaults.
            if (x > width - inset) {
                // Only changes the working list; onBack stores it like any other edit.
                placed = ToolbarTool.DEFAULT
            }
            return
        }
        if (!card.contains(x, y)) return
        // In content coordinates: the scroll offset is added back so rows match what onDraw
        // placed.
        val cy = y - card.top + scroll.offset
        val col = ((x - card.left) / cellWidth()).toInt().coerceIn(0, columns - 1)

        // The library: tap to add a tool at the end, or take it off if it is already on the bar.
        if (cy >= allTop + sectionTitle) {
            val row = ((cy - allTop - sectionTitle) / cellHeight).toInt()
            // Adding appends, so the bar's order is the order tools were added in.
            ToolbarTool.entries.getOrNull(row * columns + col)?.let { tool ->
                placed = if (tool in placed) placed - tool else placed + tool
            }
            return
        }
        // The bar: tap to take something off.
        if (cy <= allTop && cy >= sectionTitle) {
            // Taps on either section title reach neither branch and are ignored. getOrNull skips
            // empty cells past the last tool.
            val row = ((cy - sectionTitle) / cellHeight).toInt()
            placed.getOrNull(row * columns + col)?.let { tool -> placed = placed - tool }
        }
    }
    private companion object {
        const val RESET = "恢复默认"
        const val RESET_WIDTH_DP = 100f
    }
}
