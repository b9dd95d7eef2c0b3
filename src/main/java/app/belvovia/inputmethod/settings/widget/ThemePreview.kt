/*
 * Draws a static preview of a keyboard theme: an optional bitmap strip at the top, then four rows
 * of rounded placeholder keys coloured from the palette. onMeasure makes the view as tall as the
 * strip plus width times aspect. onDraw fills the board colour, paints the strip over a surface
 * band, and then gives the area below it to drawKeys. The Paint and rect fields are reused for
 * every shape, so drawing allocates nothing.
 */
package app.belvovia.inputmethod.settings.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import app.belvovia.inputmethod.theme.Palette
import kotlin.math.min

/**
 * 主题预览：顶部可选的 strip 图，下面按 [palette] 画四排示意键。
 */
internal class ThemePreview(
    context: Context,
    private val strip: Bitmap?,
    private val palette: Palette,
    private val aspect: Float,
    private val keyRadiusDp: Float,
) : View(context) {

    /**
     * drawKeys uses density to turn keyRadiusDp into pixels.
     */
    private val density = resources.displayMetrics.density
    /**
     * A single Paint serves both shadow and key face; only its colour changes between the two.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val src = Rect()
    private val dst = Rect()
    private val key = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Only the width spec's size is read and the height spec is ignored. For example, a 40 px
        // strip, 1000 px width and aspect 0.3 ask for 40 + 300 = 340 px.
        setMeasuredDimension(w, (strip?.height ?: 0) + (w * aspect).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(palette.board)

        val top = strip?.height ?: 0
        // strip 按 1:1 贴在左上角，超出视图宽度的部分裁掉。
        strip?.let {
            fill.setColor(palette.surface)
            canvas.drawRect(0f, 0f, width.toFloat(), top.toFloat(), fill)
            // The source is cut to the narrower of the view and the bitmap, and dst equals src, so
            // nothing is scaled.
            src.set(0, 0, min(width, it.width), it.height)
            dst.set(src)
            canvas.drawBitmap(it, src, dst, null)
        }
        // Keys fill from the strip's bottom edge to the view's bottom edge, or from 0 when there
        // is no strip.
        drawKeys(canvas, top.toFloat(), height.toFloat())
    }

    private fun drawKeys(canvas: Canvas, top: Float, bottom: Float) {
        // For example, width 800 gives pad 10 and unit (800 - 10) / 10 = 79.
        val pad = width / 80f
        // One trailing pad is taken off before splitting into four rows, and each key is rowH -
        // pad tall, which leaves a pad-sized gap under each row.
        val rowH = (bottom - top - pad) / 4f
        val unit = (width - pad) / 10f
        val radius = keyRadiusDp * density

        // 先画下移 pad/3 的阴影，再画键面。
        fun draw(x: Float, row: Int, slots: Float, color: Int) {
            // The left edge is shifted by pad and the right edge is not, so neighbouring keys are
            // separated by pad. For example, x = 0 with one slot spans pad to unit.
            val l = x + pad
            val t = top + pad + row * rowH
            key.set(l, t, x + slots * unit, t + rowH - pad)
            fill.setColor(palette.keyShadow)
            // The shadow is the same rect moved down by pad / 3, so its bottom sliver shows below
            // the face drawn next.
            canvas.drawRoundRect(key.left, key.top + pad / 3f, key.right, key.bottom + pad / 3f, radius, radius, fill)
            fill.setColor(color)
            canvas.drawRoundRect(key, radius, radius, fill)
        }

        // Row 0 has ten keys. Row 1 has nine keys shifted half a unit, like a staggered keyboard
        // row.
        for (i in 0 until 10) draw(i * unit, 0, 1f, palette.surface)
        for (i in 0 until 9) draw((i + 0.5f) * unit, 1, 1f, palette.surface)

        // Row 2 spans 1.5 + 7 + 1.5 = 10 units, with functional keys at both ends.
        draw(0f, 2, 1.5f, palette.functionalKey)
        for (i in 0 until 7) draw((i + 1.5f) * unit, 2, 1f, palette.surface)
        draw(8.5f * unit, 2, 1.5f, palette.functionalKey)

        // Row 3 spans 2.5 + 5 + 2.5 = 10 units, and the right key takes the brand colour.
        draw(0f, 3, 2.5f, palette.functionalKey)
        draw(2.5f * unit, 3, 5f, palette.surface)
        draw(7.5f * unit, 3, 2.5f, palette.brand)
    }
}
