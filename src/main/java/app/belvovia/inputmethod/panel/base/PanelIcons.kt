/*
 * Builds each icon as strokes on a 24 by 24 grid and draws it centered at a point and scaled to a
 * pixel size. draw() clears one shared Path, lets a per-icon helper append contours to it, then
 * maps the grid onto the canvas and strokes it with the caller's paint. The Path and a scratch
 * RectF are single fields reused by every draw, so one draw must finish before the next begins.
 * The caller's style and stroke width are put back afterwards, while round joins and caps stay set
 * on the paint.
 */
package app.belvovia.inputmethod.panel.base

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * Vector glyphs on a 24x24 grid, stroked with round caps and a 1.7 width.
 */
object PanelIcons {
    /**
     * Each entry has its own branch in draw(), most of them as a helper below.
     */
    enum class Icon {
        BACK, CHEVRON, EXPAND, COLLAPSE, HIDE,
        EMOJI, KEYBOARD, SYMBOLS, RESIZE, MIC, CLIPBOARD, TRANSLATE,
        CLEAR, PLUS, TRASH, PEN, TOP, SPLIT, COPY, SETTINGS, GLOBE,
        LOCK, UNLOCK, CHECK, INFO,
        HOME, BOOK, USER, CHART, CLOUD, PALETTE, PHRASES, TUNE, MINUS
    }

    /**
     * Shared scratch objects, reused on each draw to avoid allocating while drawing.
     */
    private val path = Path()
    private val rect = RectF()

    fun draw(canvas: Canvas, icon: Icon, cx: Float, cy: Float, size: Float, paint: Paint) {
        // rewind() drops the previous icon's contours so shapes never pile up across calls.
        path.rewind()
        when (icon) {
            Icon.BACK -> polyline(15f, 5f, 8f, 12f, 15f, 19f)
            Icon.CHEVRON -> polyline(9.5f, 6f, 15.5f, 12f, 9.5f, 18f)
            Icon.EXPAND -> polyline(6f, 9.5f, 12f, 15.5f, 18f, 9.5f)
            Icon.COLLAPSE -> polyline(6f, 14.5f, 12f, 8.5f, 18f, 14.5f)
            Icon.HIDE -> polyline(5f, 9f, 12f, 16f, 19f, 9f)
            Icon.EMOJI -> emoji()
            Icon.KEYBOARD -> keyboard()
            Icon.SYMBOLS -> symbols()
            Icon.RESIZE -> resize()
            Icon.MIC -> microphone()
            Icon.CLIPBOARD -> clipboard()
            Icon.TRANSLATE -> translate()
            Icon.CLEAR -> { circle(12f, 12f, 9f); polyline(9f, 9f, 15f, 15f); polyline(15f, 9f, 9f, 15f) }
            Icon.PLUS -> { polyline(12f, 5f, 12f, 19f); polyline(5f, 12f, 19f, 12f) }
            Icon.TRASH -> trash()
            Icon.PEN -> polyline(5f, 19f, 5.5f, 15.5f, 15.5f, 5.5f, 18.5f, 8.5f, 8.5f, 18.5f, 5f, 19f)
            Icon.TOP -> { polyline(6f, 5f, 18f, 5f); polyline(12f, 20f, 12f, 9f); polyline(7.5f, 13f, 12f, 8.5f, 16.5f, 13f) }
            Icon.SPLIT -> split()
            Icon.COPY -> copy()
            Icon.SETTINGS -> settings()
            Icon.GLOBE -> globe()
            Icon.LOCK -> lock(closed = true)
            Icon.UNLOCK -> lock(closed = false)
            Icon.CHECK -> polyline(6f, 12.5f, 10.5f, 17f, 18.5f, 8f)
            Icon.INFO -> info()
            Icon.HOME -> home()
            Icon.BOOK -> book()
            Icon.USER -> user()
            Icon.CHART -> chart()
            Icon.CLOUD -> cloud()
            Icon.PALETTE -> palette()
            Icon.PHRASES -> phrases()
            Icon.TUNE -> tune()
            Icon.MINUS -> polyline(5f, 12f, 19f, 12f)
        }
        // Grid units become pixels: a 36 px icon gives scale 1.5.
        val scale = size / 24f
        canvas.save()
        // Moves the grid's top-left corner so its middle lands on (cx, cy); cx 100 with size 36
        // puts grid x 0 at 82.
        canvas.translate(cx - size / 2f, cy - size / 2f)
        canvas.scale(scale, scale)
        val style = paint.style
        val prevWidth = paint.strokeWidth
        paint.style = Paint.Style.STROKE
        // Set after scaling, so the width is in grid units and grows with the icon: 1.7 becomes
        // 2.55 px at scale 1.5.
        paint.strokeWidth = 1.7f
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        canvas.drawPath(path, paint)
        // Only style and width are restored; join and cap keep the ROUND values set above.
        paint.style = style
        paint.strokeWidth = prevWidth
        canvas.restore()
    }

    /**
     * Takes x,y pairs: the first starts a new contour and each later pair adds a straight segment,
     * so the count must be even and at least two.
     */
    private fun polyline(vararg points: Float) {
        path.moveTo(points[0], points[1])
        for (i in 2 until points.size step 2) path.lineTo(points[i], points[i + 1])
    }

    private fun circle(cx: Float, cy: Float, r: Float) {
        path.addCircle(cx, cy, r, Path.Direction.CW)
    }

    private fun emoji() {
        circle(12f, 12f, 9f)
        circle(9f, 10f, 0.4f); circle(15f, 10f, 0.4f)
        rect.set(8f, 10.5f, 16f, 16.5f)
        // Passing true starts a new contour, so no line joins the face circle to this arc; angles
        // run clockwise from the x axis with y down, so 20 to 160 degrees is the bottom of the
        // oval.
        path.arcTo(rect, 20f, 140f, true)
    }

    private fun keyboard() {
        rect.set(3f, 6f, 21f, 18f)
        path.addRoundRect(rect, 2.5f, 2.5f, Path.Direction.CW)
        // Segments only 0.6 units long draw as dots under the round caps: two rows of four.
        listOf(9.5f, 12.2f).forEach { y ->
            listOf(7f, 10.3f, 13.7f, 17f).forEach { x ->
                path.moveTo(x - 0.3f, y); path.lineTo(x + 0.3f, y)
            }
        }
        path.moveTo(8.5f, 15f); path.lineTo(15.5f, 15f)
    }

    private fun symbols() {
        polyline(10f, 4.5f, 8f, 19.5f)
        polyline(16f, 4.5f, 14f, 19.5f)
        polyline(5f, 9.5f, 19.5f, 9.5f)
        polyline(4.5f, 14.5f, 19f, 14.5f)
    }

    private fun resize() {
        polyline(12f, 3.5f, 12f, 20.5f)
        polyline(8f, 7.5f, 12f, 3.5f, 16f, 7.5f)
        polyline(8f, 16.5f, 12f, 20.5f, 16f, 16.5f)
    }

    private fun trash() {
        polyline(4.5f, 7f, 19.5f, 7f)
        polyline(9.5f, 7f, 9.5f, 4.5f, 14.5f, 4.5f, 14.5f, 7f)
        polyline(6.5f, 7f, 7.5f, 20f, 16.5f, 20f, 17.5f, 7f)
        polyline(10.5f, 10.5f, 10.5f, 16.5f)
        polyline(13.5f, 10.5f, 13.5f, 16.5f)
    }

    private fun split() {
        rect.set(4f, 5f, 20f, 19f)
        path.addRoundRect(rect, 2f, 2f, Path.Direction.CW)
        polyline(12f, 7.5f, 12f, 16.5f)
        polyline(7f, 12f, 9.5f, 12f)
        polyline(14.5f, 12f, 17f, 12f)
    }

    private fun copy() {
        rect.set(8.5f, 8.5f, 19.5f, 19.5f)
        path.addRoundRect(rect, 2f, 2f, Path.Direction.CW)
        polyline(15.5f, 8.5f, 15.5f, 4.5f, 4.5f, 4.5f, 4.5f, 15.5f, 8.5f, 15.5f)
    }

    private fun translate() {
        polyline(7.5f, 3f, 7.5f, 5.5f)
        polyline(3f, 5.5f, 12f, 5.5f)
        polyline(10.5f, 5.5f, 7.5f, 10.5f, 3.5f, 13.5f)
        polyline(5f, 8f, 8f, 11f, 11.5f, 13.5f)
        polyline(12.5f, 21f, 16.5f, 11f, 20.5f, 21f)
        polyline(14f, 17.5f, 19f, 17.5f)
    }

    private fun clipboard() {
        rect.set(5f, 5f, 19f, 21f)
        path.addRoundRect(rect, 2.5f, 2.5f, Path.Direction.CW)
        rect.set(9f, 3f, 15f, 7f)
        path.addRoundRect(rect, 1.2f, 1.2f, Path.Direction.CW)
        polyline(8.5f, 11.5f, 15.5f, 11.5f)
        polyline(8.5f, 15f, 13.5f, 15f)
    }

    private fun microphone() {
        rect.set(9f, 3f, 15f, 14.5f)
        path.addRoundRect(rect, 3f, 3f, Path.Direction.CW)
        rect.set(5.5f, 5f, 18.5f, 17.5f)
        // This is the lower half of the oval inside rect; its bottom at y 17.5 meets the stand line.
        path.arcTo(rect, 0f, 180f, true)
        polyline(12f, 17.5f, 12f, 21f)
        polyline(8.5f, 21f, 15.5f, 21f)
    }

    private fun settings() {
        // Hexagon outline, then the hub ring.
        for (i in 0 until 7) {
            // Seven steps, not six: the last point falls back on the first at 390 degrees and
            // closes the outline; each vertex lies 8.5 units from the center.
            val a = Math.toRadians(i * 60.0 + 30.0)
            val x = 12f + Math.cos(a).toFloat() * 8.5f
            val y = 12f + Math.sin(a).toFloat() * 8.5f
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        circle(12f, 12f, 3f)
    }

    private fun globe() {
        circle(12f, 12f, 8.5f)
        rect.set(8.2f, 3.5f, 15.8f, 20.5f)
        // A narrow oval inside the circle draws the meridian curve.
        path.addOval(rect, Path.Direction.CW)
        polyline(3.5f, 12f, 20.5f, 12f)
    }

    private fun home() {
        polyline(3.5f, 11f, 12f, 4f, 20.5f, 11f)
        polyline(6f, 9.5f, 6f, 19.5f, 18f, 19.5f, 18f, 9.5f)
        polyline(10f, 19.5f, 10f, 14.5f, 14f, 14.5f, 14f, 19.5f)
    }

    private fun book() {
        polyline(12f, 6.5f, 12f, 19.5f)
        polyline(12f, 6.5f, 8.5f, 5f, 3.5f, 5.5f, 3.5f, 18f, 8.5f, 17.5f, 12f, 19.5f)
        polyline(12f, 6.5f, 15.5f, 5f, 20.5f, 5.5f, 20.5f, 18f, 15.5f, 17.5f, 12f, 19.5f)
    }

    private fun chart() {
        polyline(3.5f, 20f, 20.5f, 20f)
        polyline(7f, 20f, 7f, 13f)
        polyline(12f, 20f, 12f, 5.5f)
        polyline(17f, 20f, 17f, 10f)
    }

    private fun cloud() {
        path.moveTo(17f, 18f); path.lineTo(6.5f, 18f)
        // Without forceMoveTo each arc is joined to the current point by a line, so the bottom
        // edge and three arcs make one outline; this arc starts at (6.5, 18), where the line above
        // ended.
        rect.set(3f, 11f, 10f, 18f); path.arcTo(rect, 90f, 180f)
        rect.set(7f, 5f, 17f, 15f); path.arcTo(rect, 190f, 150f)
        // Starts at the top of a circle centered at (17, 14) and sweeps down to (17, 18), back
        // where the outline began.
        rect.set(13f, 10f, 21f, 18f); path.arcTo(rect, 270f, 180f)
    }

    private fun user() {
        circle(12f, 8.5f, 4f)
        rect.set(4.5f, 14f, 19.5f, 26f)
        // The oval reaches y 26, below the grid, but only the part from 200 to 340 degrees is
        // drawn, near its top edge at y 14.
        path.arcTo(rect, 200f, 140f, true)
    }

    private fun palette() {
        rect.set(3.5f, 3.5f, 20.5f, 20.5f)
        // addArc opens a new contour and leaves a 60 degree gap; the arc ends at angle 360, the
        // point (20.5, 12).
        path.addArc(rect, 60f, 300f)
        // Continues from that arc end with a curve pointing into the gap.
        path.quadTo(14.5f, 13.5f, 16.5f, 16.5f)
        circle(8f, 10f, 1.2f); circle(12f, 7f, 1.2f); circle(16f, 10f, 1.2f)
    }

    private fun phrases() {
        // One contour traces the outline and then the tail, starting and ending on the bottom edge
        // at x 11.
        polyline(11f, 17f, 6f, 17f, 3.5f, 14.5f, 3.5f, 6.5f, 6f, 4f, 18f, 4f, 20.5f, 6.5f, 20.5f, 14.5f, 18f, 17f, 11f, 17f, 7f, 20.5f, 7f, 17f)
        polyline(7.5f, 9f, 16.5f, 9f)
        polyline(7.5f, 12.5f, 13.5f, 12.5f)
    }

    private fun tune() {
        polyline(4f, 6.5f, 20f, 6.5f); polyline(4f, 12f, 20f, 12f); polyline(4f, 17.5f, 20f, 17.5f)
        circle(9f, 6.5f, 2f); circle(15.5f, 12f, 2f); circle(7.5f, 17.5f, 2f)
    }

    private fun info() {
        circle(12f, 12f, 9f)
        polyline(12f, 11f, 12f, 16.5f)
        circle(12f, 7.8f, 0.3f)
    }

    private fun lock(closed: Boolean) {
        rect.set(5.5f, 11f, 18.5f, 20f)
        path.addRoundRect(rect, 2f, 2f, Path.Direction.CW)
        rect.set(8.5f, 4f, 15.5f, 12f)
        if (closed) {
            path.moveTo(8.5f, 11f); path.lineTo(8.5f, 8f)
            // Starts at (8.5, 8), where the line above ended, and runs over the top to (15.5, 8),
            // so the shackle is one joined stroke down to the body.
            path.arcTo(rect, 180f, 180f, false)
            path.lineTo(15.5f, 11f)
        } else {
            // In the open state the arc is its own contour and stops 20 degrees short, so its
            // right end stays above the body.
            path.arcTo(rect, 180f, 160f, true)
        }
        polyline(12f, 14.5f, 12f, 16.5f)
    }
}
