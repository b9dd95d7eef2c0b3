/*
 * Draws a fixed grid of keyboard choices, five to a row, and maps taps back to the same grid to
 * switch the mode or the Chinese layout. The active mode is read from the actions flags when the
 * panel is made, and the current layout comes in through the constructor. Together they decide
 * which one cell is highlighted. onDraw recomputes the card rectangle on each draw, and onTap
 * reuses it with the same cell arithmetic, so hit-testing follows the last drawn layout.
 */
package app.belvovia.inputmethod.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.panel.base.PanelView
import app.belvovia.inputmethod.panel.base.Tabs
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.theme.Palette

/**
 * The keyboard picker: a grid of input modes and Chinese layouts, chosen by tapping.
 * The current choice is marked with a check badge.
 */
internal class KeyboardPickerPanel(context: Context, palette: Palette, actions: PanelActions, headerHeight: Float, private val current: Settings.Layout) :
    PanelView(context, palette, actions, headerHeight) {

    private enum class Mode { CHINESE, ENGLISH, JAPANESE }

    /**
     * One pickable keyboard: its mode, the Chinese layout (null for other modes),
     * the glyph and key count drawn in its outline, and its label.
     */
    private class Choice(val mode: Mode, val layout: Settings.Layout?, val glyph: String, val keys: String, val label: String)

    /**
     * The seven entries fill row 0 and the first two cells of row 1 (indices 5 and 6).
     */
    private val choices = listOf(
        Choice(Mode.CHINESE, Settings.Layout.NINE_KEY, "拼", "9", "拼音 9 键"),
        Choice(Mode.CHINESE, Settings.Layout.QWERTY, "拼", "26", "拼音 26 键"),
        Choice(Mode.CHINESE, Settings.Layout.SHUANGPIN, "双", "26", "双拼"),
        Choice(Mode.CHINESE, Settings.Layout.WUBI, "五", "86", "五笔 86 版"),
        Choice(Mode.CHINESE, Settings.Layout.ZHUYIN, "ㄅ", "", "注音 大千"),
        Choice(Mode.ENGLISH, null, "EN", "26", "英文 26 键"),
        Choice(Mode.JAPANESE, null, "あ", "26", "日语 罗马音"),
    )

    /**
     * Japanese wins over English when both flags are set, and Chinese is assumed when neither is.
     * The value is fixed for the panel's lifetime.
     */
    private val mode = when {
        actions.japanese -> Mode.JAPANESE
        actions.english -> Mode.ENGLISH
        else -> Mode.CHINESE
    }

    /**
     * Outside Chinese mode, the mode alone decides. In Chinese mode, only the entry whose layout
     * equals current is marked; with current WUBI, that is index 3.
     */
    private fun chosen(choice: Choice): Boolean =
        choice.mode == mode && (mode != Mode.CHINESE || choice.layout == current)

    /**
     * This is a single tab, and the lambda answers false for every point.
     */
    private val tabs = Tabs(
        ink, scrollable(true) { _, _ -> false }, Tabs.Style.UNDERLINE,
    ).apply { labels = listOf("输入方式") }

    private val card = RectF()
    private val box = RectF()
    /**
     * Stroke-only paint whose colour and width are set again on each glyph draw.
     */
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private val columns = 5
    private fun cellWidth() = card.width() / columns
    /**
     * The cell height is capped at 90dp, or half the card height when that is smaller.
     */
    private fun cellHeight() = minOf(ink.dp(90f), card.height() / 2)

    /**
     * Outlines a 44dp by 34dp box centred on (cx, cy). The glyph goes slightly left of and above
     * centre, and the key count goes near the lower-right corner.
     */
    private fun drawGlyph(canvas: Canvas, choice: Choice, cx: Float, cy: Float, color: Int) {
        box.set(cx - ink.dp(22f), cy - ink.dp(17f), cx + ink.dp(22f), cy + ink.dp(17f))
        outline.color = color
        outline.strokeWidth = ink.dp(1.7f)
        canvas.drawRoundRect(box, ink.dp(4f), ink.dp(4f), outline)
        // Glyphs longer than one character drop from size 17 to 14 so they fit the box.
        ink.text(canvas, choice.glyph, if (choice.glyph.length > 1) 14f else 17f, color, cx - ink.dp(5f), cy - ink.dp(2f), bold = true)
        ink.text(canvas, choice.keys, 10f, color, box.right - ink.dp(10f), box.bottom - ink.dp(8f))
    }

    private fun drawBadge(canvas: Canvas, cx: Float, cy: Float) {
        ink.fill.setColor(palette.brand)
        canvas.drawCircle(cx, cy, ink.dp(7.5f), ink.fill)
        ink.icon(canvas, PanelIcons.Icon.CHECK, cx, cy, 13f, palette.onBrand)
    }

    override fun onDraw(canvas: Canvas) {
        drawHeader(canvas, tabs, PanelIcons.Icon.SETTINGS)
        // Recomputed from the view size on each draw; onTap reads the value last set here.
        card.set(ink.dp(10f), headerHeight, width - ink.dp(10f), height - ink.dp(8f))
        ink.round(canvas, card, 16f, palette.surface)
        choices.forEachIndexed { i, choice ->
            val cx = card.left + cellWidth() * (i % columns + 0.5f)
            // The 8dp top padding here is subtracted again in onTap.
            val cy = card.top + ink.dp(8f) + cellHeight() * (i / columns + 0.5f)
            val on = chosen(choice)
            val color = if (on) palette.brand else palette.text
            drawGlyph(canvas, choice, cx, cy - ink.dp(12f), color)
            // The outline's right edge is 22dp right of cx, and its top is 12 + 17 = 29dp above
            // cy, so the badge sits on that corner.
            if (on) drawBadge(canvas, cx + ink.dp(22f), cy - ink.dp(29f))
            ink.text(canvas, choice.label, 13f, if (on) palette.brand else palette.gloss, cx, cy + ink.dp(22f))
        }
    }

    /**
     * There is no tab handling here. A tap in the header other than on the right icon falls
     * outside the card and is ignored.
     */
    override fun onTap(x: Float, y: Float) {
        when {
            isRightIcon(x, y) -> actions.openSettings()
            !card.contains(x, y) -> Unit
            else -> {
                // With 80dp cells, a tap 100dp below the padded top and 250dp from the left gives
                // row 1 and column 3, so index 8. That is past the seven choices, so the method
                // returns without acting.
                val row = ((y - card.top - ink.dp(8f)) / cellHeight()).toInt()
                val col = ((x - card.left) / cellWidth()).toInt()
                val choice = choices.getOrNull(row * columns + col) ?: return
                when (choice.mode) {
                    // Chinese choices hand their layout to chooseLayout, while the English and
                    // Japanese choices call their own actions without a layout.
                    Mode.CHINESE -> choice.layout?.let(actions::chooseLayout)
                    Mode.ENGLISH -> actions.chooseEnglish()
                    Mode.JAPANESE -> actions.chooseJapanese()
                }
            }
        }
    }
}
