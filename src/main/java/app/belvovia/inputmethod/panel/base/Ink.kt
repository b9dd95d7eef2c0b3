/*
 * Draws centered or left-aligned text, icons, rounded rectangles and hairlines onto a Canvas,
 * turning dp and sp sizes into pixels with the density passed in. Three anti-aliased paints are
 * reused by every call, so each method first sets the size, color and other fields it depends on,
 * since a paint keeps whatever the previous call left. Icons are handed to PanelIcons together
 * with the stroke paint, which only gets its color set here.
 */
package app.belvovia.inputmethod.panel.base

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils

import app.belvovia.inputmethod.theme.Palette

import kotlin.math.max

/**
 * Small drawing helpers for text, icons and shapes.
 */
class Ink(
    val palette: Palette,
    val density: Float
) {
    val fill: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG)

    fun dp(value: Float): Float = value * density

    fun measure(value: String, sp: Float, bold: Boolean = false): Float {
        text.textSize = sp * density
        text.isFakeBoldText = bold
        return text.measureText(value)
    }

    fun text(canvas: Canvas, value: String, sp: Float, color: Int, cx: Float, cy: Float,
             bold: Boolean = false, maxWidth: Float = 0f) {
        text.textSize = sp * density
        text.color = color
        text.isFakeBoldText = bold
        // With maxWidth 0 or less the string is drawn whole; otherwise it is cut to fit and ends
        // with an ellipsis.
        val drawn = if (maxWidth > 0f) {
            TextUtils.ellipsize(value, text, maxWidth, TextUtils.TruncateAt.END).toString()
        } else value
        // Centers the glyphs vertically on cy: ascent is negative, so ascent -30 and descent 8 put
        // the baseline at cy + 11.
        val baseline = cy - (text.descent() + text.ascent()) / 2f
        canvas.drawText(drawn, cx, baseline, text)
    }

    fun textStart(canvas: Canvas, value: String, sp: Float, color: Int, x: Float, cy: Float, right: Float) {
        text.textSize = sp * density
        text.color = color
        text.isFakeBoldText = false
        // Left alignment holds for this call only; the last line puts back the CENTER alignment
        // that text() draws with.
        text.textAlign = Paint.Align.LEFT
        // When right is left of x the width is clamped to 0 rather than passed on as negative.
        val drawn = TextUtils.ellipsize(value, text, (right - x).coerceAtLeast(0f), TextUtils.TruncateAt.END).toString()
        canvas.drawText(drawn, x, cy - (text.descent() + text.ascent()) / 2f, text)
        text.textAlign = Paint.Align.CENTER
    }

    fun icon(canvas: Canvas, icon: PanelIcons.Icon, cx: Float, cy: Float, sizeDp: Float, color: Int) {
        stroke.color = color
        PanelIcons.draw(canvas, icon, cx, cy, dp(sizeDp), stroke)
    }

    fun round(canvas: Canvas, rect: RectF, radiusDp: Float, color: Int) {
        fill.color = color
        canvas.drawRoundRect(rect, dp(radiusDp), dp(radiusDp), fill)
    }

    fun line(canvas: Canvas, x0: Float, y0: Float, x1: Float, y1: Float, color: Int) {
        fill.color = color
        // One pixel at low density, 0.6 dp above that, so density 3 gives 1.8 px; this width stays
        // set on fill afterwards.
        fill.strokeWidth = max(1f, density * 0.6f)
        canvas.drawLine(x0, y0, x1, y1, fill)
    }
}
