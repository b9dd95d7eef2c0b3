/*
 * Draws the shift, backspace and enter icons. Each icon's outline is built into one shared path on
 * a 24-unit grid, then the canvas is translated and scaled so the glyph fills a size-by-size
 * square centred on (cx, cy). Any other key returns before the canvas or paint is touched.
 */
package app.belvovia.inputmethod.keyboard.paint

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import app.belvovia.inputmethod.keyboard.ShiftState
import app.belvovia.inputmethod.keyboard.layout.Key

/**
 * Outline icons for the shift, backspace and enter keys, drawn on a 24-unit
 * grid and scaled to the requested size.
 */
object KeyIcons {
    /**
     * Reused by every call and rewound before each build, so no path is allocated per draw.
     */
    private val path = Path()

    fun draw(canvas: Canvas, key: Key, cx: Float, cy: Float, size: Float, paint: Paint, shift: ShiftState = ShiftState.OFF) {
        val build = when (key) {
            Key.Shift -> ::shift
            Key.Backspace -> ::backspace
            is Key.Enter -> ::enter
            else -> return
        }
        val glyph = path.apply { rewind(); build(this) }
        // For example, a size of 48 px gives a scale of 2, so the 24-unit grid spans 48 px.
        val scale = size / 24f
        canvas.save()
        canvas.translate(cx - size / 2, cy - size / 2)
        canvas.scale(scale, scale)
        // The stroke is in grid units and scales with the glyph, so 1.8 units become 3.6 px at
        // scale 2.
        paint.strokeWidth = 1.8f
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        // A shift arrow is filled while shift is on.
        paint.style = if (shift.on && key == Key.Shift) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
        canvas.drawPath(glyph, paint)
        // Leaves the caller's paint in FILL style, so text drawn with it afterwards is filled.
        paint.style = Paint.Style.FILL
        canvas.restore()
    }

    private fun shift(p: Path) {
        p.moveTo(12f, 4f); p.lineTo(20f, 12.5f); p.lineTo(15.5f, 12.5f)
        p.lineTo(15.5f, 19.5f); p.lineTo(8.5f, 19.5f); p.lineTo(8.5f, 12.5f); p.lineTo(4f, 12.5f); p.close()
    }

    private fun backspace(p: Path) {
        p.moveTo(9f, 5.5f); p.lineTo(21f, 5.5f); p.lineTo(21f, 18.5f); p.lineTo(9f, 18.5f)
        p.lineTo(3f, 12f); p.close()
        // Two open strokes cross to form the X inside the backspace outline.
        p.moveTo(12f, 9.5f); p.lineTo(17f, 14.5f)
        p.moveTo(17f, 9.5f); p.lineTo(12f, 14.5f)
    }

    private fun enter(p: Path) {
        // The enter glyph stays open: a hooked line, then an arrowhead at its left end.
        p.moveTo(19f, 6f); p.lineTo(19f, 14f); p.lineTo(6f, 14f)
        p.moveTo(10f, 9.5f); p.lineTo(5.5f, 14f); p.lineTo(10f, 18.5f)
    }
}
