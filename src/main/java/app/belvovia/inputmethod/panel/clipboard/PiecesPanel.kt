package app.belvovia.inputmethod.panel.clipboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent
import app.belvovia.inputmethod.keyboard.Haptics
import app.belvovia.inputmethod.panel.PanelActions
import app.belvovia.inputmethod.panel.PanelKind
import app.belvovia.inputmethod.panel.base.PanelView
import app.belvovia.inputmethod.panel.base.Tabs
import app.belvovia.inputmethod.theme.Palette
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Splits text with [PanelActions.textPieces] and shows the pieces as chips.
 * Pieces are selected by tapping or by sweeping across chips; the selected
 * pieces are composed as text and can be copied.
 */
internal class PiecesPanel(
    context: Context,
    palette: Palette,
    actions: PanelActions,
    headerHeight: Float,
    text: String
) : PanelView(context, palette, actions, headerHeight) {

    private val pieces = actions.textPieces(text)
    private val selected = BooleanArray(pieces.size)
    private val chipLabels = pieces.map { labelOf(it) }

    private val tabs = Tabs(ink, scrollable(horizontal = true) { _, _ -> false }, Tabs.Style.UNDERLINE)
        .apply { labels = listOf("滑动选词") }

    private val area = RectF()
    private val areaScroll = scrollable(horizontal = false) { x, y -> area.contains(x, y) }
    private val chip = RectF()

    // Layout cache shared by draw and the touch handlers.
    private var lefts = FloatArray(0)
    private var tops = FloatArray(0)
    private var widths = FloatArray(0)

    private val button = RectF()
    private val buttons = listOf("全选", "复制", "完成")

    private fun barTop() = height - ink.dp(BAR_DP)

    override fun onDraw(canvas: Canvas) {
        drawHeader(canvas, tabs)

        area.set(0f, headerHeight + ink.dp(4f), width.toFloat(), barTop())
        // Layout is redone on every draw; the touch handlers use the arrays from the last draw.
        arrange()
        canvas.save()
        canvas.clipRect(area)
        val h = ink.dp(CHIP_DP)
        for (i in pieces.indices) {
            val top = area.top + tops[i] - areaScroll.offset
            // Chips wholly above or below the visible area are not drawn.
            if (top + h < area.top || top > area.bottom) continue
            val l = lefts[i]
            chip.set(l, top, l + widths[i], top + h)
            ink.round(canvas, chip, 8f, if (selected[i]) palette.accent else palette.surface)
            // Blank pieces get a smaller, dimmer label than words.
            val blank = pieces[i].isBlank()
            ink.text(canvas, chipLabels[i], if (blank) 14f else 16f,
                if (blank) palette.gloss else palette.text, chip.centerX(), chip.centerY(),
                bold = selected[i])
        }
        canvas.restore()

        // Action bar: equal-width buttons, the last one highlighted.
        val w = (width - ink.dp(20f)) / buttons.size
        for ((i, label) in buttons.withIndex()) {
            val primary = i == buttons.lastIndex
            button.set(ink.dp(10f) + i * w + ink.dp(4f), barTop() + ink.dp(8f),
                ink.dp(10f) + (i + 1) * w - ink.dp(4f), height - ink.dp(8f))
            ink.round(canvas, button, 12f, if (primary) palette.brand else palette.surface)
            ink.text(canvas, label, 15f, if (primary) palette.onBrand else palette.text,
                button.centerX(), button.centerY(), bold = primary)
        }
    }

    private fun arrange() {
        lefts = FloatArray(pieces.size)
        tops = FloatArray(pieces.size)
        widths = FloatArray(pieces.size)
        val h = ink.dp(CHIP_DP)
        val gap = ink.dp(6f)
        val limit = width - ink.dp(10f)
        var x = ink.dp(10f)
        var y = ink.dp(4f)
        for (i in pieces.indices) {
            // Blank pieces get less padding than words.
            val padding = ink.dp(if (pieces[i].isBlank()) 12f else 24f)
            // Clamp so an over-long piece still fits within one row.
            val w = (padding + ink.measure(chipLabels[i], 16f)).coerceAtMost(limit - ink.dp(10f))
            // A chip already at the row start never wraps, so no row is left empty.
            if (x + w > limit && x > ink.dp(10f)) {
                x = ink.dp(10f)
                y += h + gap
            }
            lefts[i] = x
            tops[i] = y
            widths[i] = w
            x += w + gap
        }
        // Content height minus visible height: the last row's bottom and one gap, less the area,
        // so the last row can scroll into view; it goes negative when everything fits.
        areaScroll.max = y + h + gap - area.height()
    }

    /** Index of the chip under (x, y), or null. */
    private fun chipAt(x: Float, y: Float): Int? {
        if (!area.contains(x, y)) return null
        val content = y - area.top + areaScroll.offset
        for (i in pieces.indices) {
            if (x >= lefts[i] && x < lefts[i] + widths[i] &&
                content >= tops[i] && content < tops[i] + ink.dp(CHIP_DP)) return i
        }
        return null
    }

    /**
     * Nearest chip to (x, y): first the row whose center is closest to the
     * clamped y, then the chip in that row whose center is closest to x.
     */
    private fun nearestChip(x: Float, y: Float): Int? {
        if (pieces.isEmpty()) return null
        // The y is clamped to the area so a sweep dragged above or below it keeps extending into
        // the first or last visible row.
        val content = y.coerceIn(area.top, area.bottom) - area.top + areaScroll.offset
        var best = 0
        var bestDistance = abs(tops[0] + ink.dp(CHIP_DP) / 2f - content)
        for (i in 1 until pieces.size) {
            val d = abs(tops[i] + ink.dp(CHIP_DP) / 2f - content)
            if (d < bestDistance) { bestDistance = d; best = i }
        }
        val row = tops[best]
        // Rows are matched by exact top value, which holds because every chip placed in a row is
        // given the same y.
        val candidates = pieces.indices.filter { tops[it] == row }
        var chosen = candidates[0]
        var hDistance = abs(lefts[chosen] + widths[chosen] / 2f - x)
        for (i in candidates.drop(1)) {
            val d = abs(lefts[i] + widths[i] / 2f - x)
            if (d < hDistance) { hDistance = d; chosen = i }
        }
        return chosen
    }

    // Sweep state: anchor chip, last swept chip, the value being painted and
    // the selection snapshot taken when the sweep started.
    private var sweepStart = -1
    private var sweepEnd = -1
    private var sweepValue = true
    private var sweepBase = BooleanArray(0)

    override fun onHold(x: Float, y: Float, rawX: Float) {
        chipAt(x, y)?.let { startSweep(it) }
    }

    // Position and chip of the last ACTION_DOWN.
    private var downX = 0f
    private var downY = 0f
    private var downIndex = -1

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Clearing sweepStart on each down keeps an earlier sweep from leaking into this
                // gesture.
                sweepStart = -1; downX = event.x; downY = event.y; downIndex = chipAt(event.x, event.y) ?: -1
            }
            // Skipped when onHold already started a sweep or the down missed every chip.
            MotionEvent.ACTION_MOVE -> if (sweepStart < 0 && downIndex >= 0) {
                val dx = abs(event.x - downX)
                val dy = abs(event.y - downY)
                // A mostly horizontal drag from a chip starts a sweep;
                // other moves stay with the base view.
                if (dx > ink.dp(SLOP_DP) && dx > dy) { startSweep(downIndex); cancelGestures(event) }
            }
        }
        // Once a sweep is active, the base view sees no further events from this gesture.
        if (sweepStart < 0) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> nearestChip(event.x, event.y)?.let { sweepTo(it) }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                sweepStart = -1; cancelGestures(event)
            }
        }
        return true
    }

    /** Sends a cancel copy of [event] to the base view so its gestures stop. */
    private fun cancelGestures(event: MotionEvent) {
        // A copy is changed instead of the original, which the sweep path still reads.
        val cancel = MotionEvent.obtain(event)
        cancel.action = MotionEvent.ACTION_CANCEL
        super.onTouchEvent(cancel)
        cancel.recycle()
    }

    private fun startSweep(i: Int) {
        sweepStart = i
        sweepEnd = -1
        // The anchor's new state decides the sweep: starting on a selected chip clears, starting
        // on an unselected one selects.
        sweepValue = !selected[i]
        // Each sweepTo restores this snapshot before painting, so moving back toward the anchor
        // returns the chips left behind to their earlier state.
        sweepBase = selected.copyOf()
        sweepTo(i)
    }

    private fun sweepTo(i: Int) {
        // Moves within the same chip repeat no haptic or composeText.
        if (i == sweepEnd) return
        sweepEnd = i
        System.arraycopy(sweepBase, 0, selected, 0, sweepBase.size)
        // Chips between the anchor and i take the sweep value; the rest
        // keep the snapshot.
        for (j in min(sweepStart, i)..max(sweepStart, i)) selected[j] = sweepValue
        Haptics.tap(context)
        // The composed text follows the selection live; finishComposeText commits it.
        actions.composeText(chosen())
        invalidate()
    }

    override fun onTap(x: Float, y: Float) {
        if (y > barTop()) {
            // Index from the same equal-width button layout drawn in onDraw; positions in the side
            // margins match no branch.
            when (floor((x - ink.dp(10f)) / ((width - ink.dp(20f)) / buttons.size)).toInt()) {
                // Select all, or clear all when everything is selected.
                0 -> {
                    // With no pieces, all{} is true and the fill changes nothing.
                    selected.fill(!selected.all { it })
                    actions.composeText(chosen())
                }
                // An empty selection copies nothing.
                1 -> chosen().takeIf { it.isNotEmpty() }?.let(actions::copyToClipboard)
                2 -> {
                    actions.finishComposeText()
                    actions.closePanel()
                }
            }
            return
        }
        chipAt(x, y)?.let { i ->
            selected[i] = !selected[i]
            actions.composeText(chosen())
        }
    }

    override fun onBack() {
        actions.finishComposeText()
        actions.openPanel(PanelKind.CLIPBOARD)
    }

    /** The selected pieces joined in their original order. */
    private fun chosen() = pieces.filterIndexed { i, _ -> selected[i] }.joinToString("")

    private fun isNewline(piece: String) =
        piece == "\n" || piece == "\r" || piece == "\r\n"

    // Newlines show as a return mark; other blank pieces show one mark per
    // distinct whitespace char, followed by its count when it repeats.
    private fun labelOf(piece: String): String {
        // "\r\n" arrives as one piece and shows a single mark.
        if (isNewline(piece)) return "↵"
        if (!piece.isBlank()) return piece
        // groupBy counts every occurrence, not runs, in order of first appearance, so " \t " shows
        // as "␣2 ⇥".
        return piece.groupBy { it }.entries.joinToString(" ") { (ch, run) ->
            val base = if (ch == '\t') "⇥" else "␣"
            if (run.size > 1) base + run.size else base
        }
    }

    private companion object {
        const val BAR_DP = 60f
        const val CHIP_DP = 40f
        const val SLOP_DP = 10f
    }
}
