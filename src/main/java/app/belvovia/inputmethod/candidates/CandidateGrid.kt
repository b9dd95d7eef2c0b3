/*
 * Shows an expanded candidate panel made of four parts: a header with the composing text, two
 * filter tabs and a collapse control; a vertically scrolling grid of candidate cells; and a
 * right-hand column of three actions. show() stores new data, resets the scroll and zeroes
 * laidOutWidth. The next onDraw then runs layout(), which rebuilds one cell rectangle per
 * candidate in body coordinates and sets the scroll limit. onSizeChanged must split the view into
 * body and side before layout reads their widths. onTap uses the same header offsets, side thirds
 * and scrolled cell coordinates as drawing, so a cell's index is the candidate index passed to
 * selectCandidate.
 */
package app.belvovia.inputmethod.candidates

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.belvovia.inputmethod.core.frame.Candidate
import app.belvovia.inputmethod.core.frame.Sense
import app.belvovia.inputmethod.keyboard.layout.Key
import app.belvovia.inputmethod.keyboard.paint.KeyIcons
import app.belvovia.inputmethod.panel.PanelActions
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.panel.base.PanelView
import app.belvovia.inputmethod.theme.Palette

/**
 * 候选展开面板：候选按格排成多行，可上下滚动。
 *
 * 题面显示组词 [preedit]、「全部/单字」页签和收起入口；右侧动作列为返回 / 退格 / 重输。
 */
internal class CandidateGrid(
    context: Context,
    palette: Palette,
    actions: PanelActions,
    headerHeight: Float,
    /** 字号缩放系数，词、释义和行高同比缩放。 */
    private val textScale: Float,
) : PanelView(context, palette, actions, headerHeight) {

    private val wordSp = WORD_SP * textScale
    private val glossSp = GLOSS_SP * textScale
    private val cloudDp = CLOUD_DP * textScale

    private var preedit = ""
    private var candidates = emptyList<Candidate>()
    /** 「单字」页签是否选中。 */
    private var singleChars = false

    private val cells = ArrayList<RectF>()
    private val body = RectF() // 候选区（可滚）
    private val side = RectF() // 右侧动作列
    // 只在候选区内响应滚动
    private val scroll = scrollable(false) { x, y -> body.contains(x, y) }
    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Width the cells were last laid out for; 0 marks the layout stale, so the next layout() call
     * rebuilds it.
     */
    private var laidOutWidth = 0

    override val hasHeader: Boolean = false

    /** 灌入组词与候选并请求重绘。 */
    fun show(preedit: String, candidates: List<Candidate>, singleChars: Boolean) {
        this.preedit = preedit
        this.candidates = candidates
        this.singleChars = singleChars
        laidOutWidth = 0 // 词变了，行装要重来
        // New candidates start scrolled to the top.
        scroll.reset()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The body runs from below the header to the bottom and stops SIDE_DP short of the right
        // edge; the side column takes the remaining strip.
        body.set(0f, headerHeight, w - ink.dp(SIDE_DP), h.toFloat())
        side.set(body.right, headerHeight, w.toFloat(), h.toFloat())
        // The body width changed, so the cell rows must be rebuilt.
        laidOutWidth = 0
    }

    override fun onDraw(canvas: Canvas) {
        // Runs before every draw, but rebuilds only when the width differs or laidOutWidth was
        // zeroed.
        layout()
        drawHeader(canvas)
        drawCells(canvas)
        drawSide(canvas)
    }

    /** 题面：左侧组词，右端「全部/单字」页签，再右收起入口。 */
    private fun drawHeader(canvas: Canvas) {
        ink.fill.color = palette.surface
        canvas.drawRect(0f, 0f, width.toFloat(), headerHeight, ink.fill)
        val edge = ink.dp(COLLAPSE_DP)
        val mid = headerHeight / 2f
        // 组词文本止于页签左侧，不覆盖右端控件
        val tabLeft = width - edge
        val tabWidth = ink.dp(TAB_DP)
        ink.textStart(
            canvas, preedit, HEADER_SP, palette.text,
            x = ink.dp(16f), cy = mid,
            right = tabLeft - tabWidth * 2 - ink.dp(PAD_DP),
        )
        // 「全部/单字」筛选组：高亮项为当前内容范围，另一项作切换入口。
        TABS.forEachIndexed { i, tab ->
            val selected = (i == 1) == singleChars
            // With two tabs, tab 0 is centred at tabLeft - 1.5 tabWidth and tab 1 at tabLeft - 0.5
            // tabWidth; onTap tests the same slots.
            val tabCx = tabLeft - (TABS.size - i) * tabWidth + tabWidth / 2f
            ink.text(
                canvas, tab, HEADER_SP,
                if (selected) palette.brand else palette.gloss,
                cx = tabCx, cy = mid,
            )
            if (selected) { // 当前所选那项脚下画一道下划线
                val half = ink.dp(12f)
                ink.line(
                    canvas, tabCx - half, headerHeight - ink.dp(6f),
                    tabCx + half, headerHeight - ink.dp(6f), palette.brand,
                )
            }
        }
        // 收起入口
        ink.icon(
            canvas, PanelIcons.Icon.COLLAPSE, width - edge / 2f, mid,
            26f, palette.text,
        )
        ink.line(canvas, 0f, headerHeight, width.toFloat(), headerHeight, palette.faint)
    }

    /** 排候选格：格宽取词与释义中较宽者（底限一格、至多占满全行），放不下就换行。 */
    private fun layout() {
        if (laidOutWidth == width) return
        laidOutWidth = width
        cells.clear()
        val bodyWidth = body.width()
        // 最窄格宽：一行最多排 MAX_PER_ROW 格
        val perCell = bodyWidth / MAX_PER_ROW
        val rowHeight = ink.dp(ROW_DP * textScale)
        var rowTop = 0f
        var rowCells = 0
        var x = 0f

        // Cells are added with left 0 and only their width set; this pass places the current row's
        // cells left to right and stretches them to fill scaleTo. For example, cells of 150 and
        // 200 in a 500 body leave x = 350, so extra = 75 and the cells become 0–225 and 225–500.
        fun finishRow(scaleTo: Float, height: Float) {
            // 把行尾余宽均摊到本行各格，右端不留空。
            val row = cells.subList(rowCells, cells.size)
            // With no pending cells, for example an empty candidate list, rowTop does not advance.
            if (row.isEmpty()) return
            val extra = (scaleTo - x) / row.size
            var left = 0f
            row.forEach { cell ->
                val right = left + cell.width() + extra
                cell.set(left, rowTop, right, rowTop + height)
                left = right
            }
            // The next row begins at the first cell not yet placed.
            rowCells = cells.size
            x = 0f
            rowTop += height
        }

        // A cell is as wide as the wider of the word (plus room for the cloud icon) and its first
        // gloss, plus 28dp padding.
        candidates.forEach { candidate ->
            // 没有释义时按空串量宽
            val gloss = candidate.senses.firstOrNull()?.let(::glossText).orEmpty()
            // 云端候选要给云标留位
            val textWidth = maxOf(
                ink.measure(candidate.text, wordSp) +
                    if (candidate.cloud) ink.dp(cloudDp + CLOUD_GAP_DP) else 0f,
                ink.measure(gloss, glossSp),
            ) + ink.dp(28f)
            // Clamping to bodyWidth means any single cell fits an empty row, so a row break never
            // leaves an empty row behind.
            val width = textWidth.coerceIn(perCell, bodyWidth)
            // If the cell does not fit, the open row is closed first and the cell starts a new
            // one.
            if (x + width > bodyWidth) finishRow(bodyWidth, rowHeight)
            cells.add(RectF(0f, 0f, width, rowHeight))
            x += width
        }
        // Closes the last, partly filled row.
        finishRow(bodyWidth, rowHeight)
        // The scroll range is the total row height beyond what the body shows.
        scroll.max = rowTop - body.height()
    }

    /** 把词性与释义用空格连成一行。 */
    private fun glossText(sense: Sense): String {
        // A null part of speech or null text is dropped; if both are null the result is an empty
        // string.
        return listOfNotNull(sense.pos, sense.text).joinToString(" ")
    }

    /** 逐格画词；有释义时词上移，释义画在其下。 */
    private fun drawCells(canvas: Canvas) {
        canvas.save()
        canvas.clipRect(body)
        // Cells are stored in body coordinates, so the canvas is moved to the body origin and up
        // by the scroll offset.
        canvas.translate(body.left, body.top - scroll.offset)
        // This is the visible band in body coordinates, used to skip cells outside it.
        val top = scroll.offset
        val bottom = scroll.offset + body.height()
        cells.forEachIndexed { i, cell ->
            // 只画可见的格（cells 用 body 坐标）
            if (cell.bottom < top || cell.top > bottom) return@forEachIndexed
            // candidates[i] matches cells[i] because layout() adds one cell per candidate in
            // order, and show() forces a relayout.
            val candidate = candidates[i]
            val gloss = candidate.senses.firstOrNull()
            val textRoom = cell.width() - ink.dp(14f)
            // 首选用品牌色，云端候选用云色，其余用正文色
            val hue = when {
                i == 0 -> palette.brand
                candidate.cloud -> palette.cloud
                else -> palette.text
            }
            // With a gloss, the word moves up 8dp × scale and the gloss sits 13dp × scale below
            // the centre.
            val textY = if (gloss == null) cell.centerY() else cell.centerY() - ink.dp(8f * textScale)
            val cloudWidth = if (candidate.cloud) ink.dp(cloudDp + CLOUD_GAP_DP) else 0f
            // The word centre moves right by half the cloud width, so the icon and word together
            // stay centred in the cell.
            ink.text(
                canvas, candidate.text, wordSp, hue,
                cx = cell.centerX() + cloudWidth / 2f, cy = textY,
                maxWidth = textRoom - cloudWidth,
            )
            if (candidate.cloud) {
                // The icon's left edge is the word's left edge (at most textRoom - cloudWidth
                // wide) minus cloudWidth.
                val left = cell.centerX() + cloudWidth / 2f -
                    minOf(ink.measure(candidate.text, wordSp), textRoom - cloudWidth) / 2f - cloudWidth
                ink.icon(
                    canvas, PanelIcons.Icon.CLOUD,
                    cx = left + ink.dp(cloudDp) / 2f, cy = textY,
                    sizeDp = cloudDp, color = palette.cloud,
                )
            }
            if (gloss != null) {
                ink.text(
                    canvas, glossText(gloss), glossSp,
                    if (gloss.fresh) palette.fresh else palette.gloss,
                    cx = cell.centerX(), cy = cell.centerY() + ink.dp(13f * textScale),
                    maxWidth = textRoom,
                )
            }
            // 栅线：格右画竖线，行首格画整行底线
            if (cell.right < body.width() - 1f) { // 行末格不画竖线
                ink.line(
                    canvas, cell.right, cell.top + ink.dp(14f),
                    cell.right, cell.bottom - ink.dp(14f), palette.faint,
                )
            }
            // finishRow places a row's first cell at exactly left 0, so each row gets one
            // full-width bottom rule.
            if (cell.left == 0f) {
                ink.line(
                    canvas, 0f, cell.bottom,
                    body.width(), cell.bottom, palette.faint,
                )
            }
        }
        canvas.restore()
    }

    /** 右侧动作列：返回 / 退格 / 重输 三键均分。 */
    private fun drawSide(canvas: Canvas) {
        ink.fill.color = palette.functionalKey
        canvas.drawRect(side, ink.fill)
        val cx = side.centerX()
        // The column is cut into three equal bands; onTap uses the same split.
        val band = side.height() / 3
        ink.text(
            canvas, "返回", HEADER_SP, palette.text, cx, side.top + band * 0.5f,
        )
        keyPaint.color = palette.text
        KeyIcons.draw(
            canvas, Key.Backspace, cx, side.top + band * 1.5f,
            ink.dp(24f), keyPaint,
        )
        ink.text(
            canvas, "重输", HEADER_SP, palette.text,
            cx, side.top + band * 2.5f,
        )
        // 三键之间的两条分隔线
        (1..2).forEach { i ->
            ink.line(
                canvas, side.left, side.top + band * i, side.right, side.top + band * i,
                palette.faint,
            )
        }
    }

    override fun onTap(x: Float, y: Float) {
        if (y < headerHeight) {
            // The header zones mirror drawHeader: the collapse area at the far right, then tab 1
            // (single characters), then tab 0 (all).
            val edge = width - ink.dp(COLLAPSE_DP)
            val tabWidth = ink.dp(TAB_DP)
            when {
                x > edge -> actions.closePanel()

                // 已选中的页签点了不动，未选中的才切换
                x > edge - tabWidth -> if (!singleChars) actions.toggleSingleChars()
                x > edge - tabWidth * 2 -> if (singleChars) actions.toggleSingleChars()
            }
            return
        }
        if (side.contains(x, y)) {
            // The band index is the offset divided by a third of the height; a tap on the exact
            // bottom edge gives 3, which falls to the clear action.
            when (((y - side.top) / (side.height() / 3)).toInt()) {
                0 -> actions.closePanel()

                1 -> actions.deleteBackward()

                else -> actions.clearComposition()
            }
            return
        }
        if (body.contains(x, y)) {
            // 换算到滚动后的格坐标
            val localX = x - body.left
            // Adding the scroll offset turns the screen y into the cell coordinates set by
            // layout().
            val localY = y - body.top + scroll.offset
            val hit = cells.indexOfFirst { it.contains(localX, localY) }
            // A tap between cells or below the last row selects nothing.
            if (hit >= 0) actions.selectCandidate(hit)
        }
    }

    private companion object {
        /**
         * Order matters: index 1 is treated as the single-character tab in both drawHeader and
         * onTap.
         */
        private val TABS = listOf("全部", "单字")

        private const val WORD_SP = 19f
        private const val GLOSS_SP = 11f
        private const val HEADER_SP = 16f
        private const val ROW_DP = 58f // 词与释义各占一行
        private const val SIDE_DP = 64f
        private const val TAB_DP = 56f
        private const val COLLAPSE_DP = 56f
        private const val PAD_DP = 14f
        private const val CLOUD_DP = 16f
        private const val CLOUD_GAP_DP = 4f
        /** 每行最多容纳的最窄格数 */
        private const val MAX_PER_ROW = 5
    }
}
