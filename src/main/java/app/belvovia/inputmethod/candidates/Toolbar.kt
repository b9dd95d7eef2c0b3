/*
 * Lays out and draws the top toolbar: a fixed logo slot, a horizontally scrollable strip of tool
 * icons, and a fixed hide slot, all on a rounded card. Slot widths come from the view width, so
 * drawing and hit tests take viewWidth on each call. offset is the shared scroll state; scrollTo
 * clamps it, and draw and toolAt both subtract it so icons and taps stay aligned. drawNotice
 * reuses the same card to show a one-line message in place of the tools.
 */
package app.belvovia.inputmethod.candidates

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.settings.ToolbarTool
import app.belvovia.inputmethod.theme.Palette

/**
 *   左固定 LOGO + 中间五个槽位（可左右滑动起来的面板）+ 右固定隐藏。
 *   中间的“面板总宽”是会变化的——槽多了就超出可见区，这才有左右滑动。
 */
class Toolbar(
    context: Context,
    private val palette: Palette,
    private val density: Float,
    private val barHeight: Float,
    private val tools: List<ToolbarTool>,
) {
    /** 中间容器已滑过的宽度。 */
    var offset = 0f
        /**
         * Only scrollTo changes it, which keeps it within 0 to maxOffset.
         */
        private set

    private val logo = context.getDrawable(R.drawable.ic_brand)

    private val logoSlot = 62f * density
    private val hideSlot = 62f * density

    /**
     * At width 1080 and density 3 the two fixed slots take 186 px each, leaving 708 px.
     */
    private fun middleWidth(viewWidth: Int): Float = viewWidth - logoSlot - hideSlot
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG)
    /** 每个工具槽的宽度。 */
    private fun middleSlot(viewWidth: Int): Float = middleWidth(viewWidth) / tools.size.coerceIn(1, VISIBLE_SLOTS)
    /** 槽位之间的分隔线。 */
    private val line = Paint().apply { color = palette.faint }

    private val card = Paint(Paint.ANTI_ALIAS_FLAG)

    private val cardRect = RectF()
    private val noticeText = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /** 面板可滑的最大距离。 */
    fun maxOffset(viewWidth: Int): Float =
        (middleSlot(viewWidth) * tools.size - middleWidth(viewWidth)).coerceAtLeast(0f)
    fun scrollTo(value: Float, viewWidth: Int) {
        offset = value.coerceIn(0f, maxOffset(viewWidth))
    }

    fun onLogo(x: Float): Boolean = x < logoSlot
    fun onHide(x: Float, viewWidth: Int): Boolean = x > viewWidth - hideSlot
    /** 按横坐标取对应的工具。 */
    fun toolAt(x: Float, viewWidth: Int): ToolbarTool? {
        if (tools.isEmpty()) return null
        // The scroll offset is added back to turn a screen x into a strip position: x = 400 with
        // offset 100 gives (400 − 186 + 100) / 141.6 = 2.2, so index 2. Positions over the logo or
        // hide slots clamp to the first or last tool.
        val i = ((x - logoSlot + offset) / middleSlot(viewWidth)).toInt()
        return tools[i.coerceIn(0, tools.size - 1)]
    }

    /**
     * 衬在整条下面的圆角卡片，下方带一道投影。
     */
    private fun drawCard(canvas: Canvas, viewWidth: Int) {
        // A null boardRadius falls back to 14 dp.
        val radius = palette.boardRadius ?: 14f
        cardRect.set(6f * density, 6f * density, viewWidth - 6f * density, barHeight - 4f * density)
        card.color = palette.keyShadow
        // Drawing the shadow colour 1 dp lower and then the surface at the original place leaves a
        // 1 dp shadow line along the bottom edge.
        cardRect.offset(0f, 1f * density)
        canvas.drawRoundRect(cardRect, radius * density, radius * density, card)
        cardRect.offset(0f, -1f * density)
        card.color = palette.surface
        canvas.drawRoundRect(cardRect, radius * density, radius * density, card)
    }

    fun draw(canvas: Canvas, viewWidth: Int) {
        val midY = barHeight / 2
        drawCard(canvas, viewWidth)

        // 左：LOGO
        val size = (30 * density).toInt()
        val cx = (logoSlot / 2).toInt()
        logo?.setBounds(cx - size / 2, (midY - size / 2).toInt(), cx + size / 2, (midY + size / 2).toInt())
        logo?.draw(canvas)

        // 中间：可滑动的工具面板，裁剪掉露在外面的部分
        stroke.color = palette.gloss
        val middleSlot = middleSlot(viewWidth)
        val hideLeft = viewWidth - hideSlot
        canvas.save()
        // Clipping to the middle keeps scrolled icons from drawing over the logo and hide slots;
        // restore removes the clip before the dividers and hide icon.
        canvas.clipRect(logoSlot, 0f, hideLeft, barHeight)
        tools.forEachIndexed { i, tool ->
            val iconX = logoSlot + (i + 0.5f) * middleSlot - offset
            PanelIcons.draw(canvas, tool.icon, iconX, midY, 26 * density, stroke)
        }
        canvas.restore()

        // 分隔线
        line.strokeWidth = density
        canvas.drawLine(logoSlot, midY - 12 * density, logoSlot, midY + 12 * density, line)
        canvas.drawLine(hideLeft, midY - 12 * density, hideLeft, midY + 12 * density, line)

        // 右：隐藏
        PanelIcons.draw(canvas, PanelIcons.Icon.HIDE, viewWidth - hideSlot / 2, midY, 24 * density, stroke)
    }

    /** 在条上显示一条提示消息。 */
    fun drawNotice(canvas: Canvas, viewWidth: Int, message: String) {
        val midY = barHeight / 2
        drawCard(canvas, viewWidth)
        stroke.color = palette.brand
        PanelIcons.draw(canvas, PanelIcons.Icon.INFO, 30f * density, midY, 22f * density, stroke)
        noticeText.color = palette.text
        noticeText.textSize = 13f * density
        val textLeft = 52f * density
        // The text may span from 52 dp to 44 dp short of the right edge, leaving room for the
        // chevron at 26 dp from the edge. The baseline is the midline minus half of ascent plus
        // descent, which centres the glyphs: ascent −30 and descent 8 put it 11 px below the
        // midline.
        canvas.drawText(
            TextUtils.ellipsize(message, noticeText, viewWidth - textLeft - 44f * density, TextUtils.TruncateAt.END)
                .toString(),
            textLeft,
            midY - (noticeText.descent() + noticeText.ascent()) / 2,
            noticeText,
        )
        stroke.color = palette.gloss
        PanelIcons.draw(canvas, PanelIcons.Icon.CHEVRON, viewWidth - 26f * density, midY, 20f * density, stroke)
    }

    private companion object {
        const val VISIBLE_SLOTS = 5
    }
}
