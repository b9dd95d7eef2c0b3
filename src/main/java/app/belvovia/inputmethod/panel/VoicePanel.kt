package app.belvovia.inputmethod.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import app.belvovia.inputmethod.keyboard.Haptics
import app.belvovia.inputmethod.panel.base.Ink
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.theme.Palette
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The voice input surface: a volume meter, two arcs to slide the finger into
 * (cancel, and the action), a mic button and two corner buttons.
 */
class VoicePanel(
    context: Context,
    private val palette: Palette,
    private val actionLabel: String,
    private val actions: Actions,
) : View(context) {

    interface Actions {
        fun onFinish(act: Boolean, hide: Boolean)
        fun onCancel()
    }

    enum class Target { NONE, CANCEL, ACTION }

    private val ink = Ink(palette, resources.displayMetrics.density)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val location = IntArray(2)

    /** The volume meter, left to right: oldest → newest. */
    private val levels = FloatArray(BARS)

    var recognizing = false
        set(value) { field = value; invalidate() }

    var holding = false
        set(value) { field = value; invalidate() }

    var target = Target.NONE
        private set

    init { setBackgroundColor(palette.board) }

    fun addLevel(level: Float) {
        // Shifts every level left one place, dropping the oldest, then writes the newest at the
        // end.
        System.arraycopy(levels, 1, levels, 0, BARS - 1)
        levels[BARS - 1] = level.coerceIn(0f, 1f)
        invalidate()
    }

    /** Updates the target under a finger at the given screen position. */
    fun track(screenX: Float, screenY: Float) {
        // track takes screen coordinates, so the view's own screen position is subtracted first.
        getLocationOnScreen(location)
        val t = targetAt(screenX - location[0], screenY - location[1])
        if (t == target) return
        target = t
        if (t != Target.NONE) Haptics.tap(context)
        invalidate()
    }

    /** The ring's radius, as a share of the panel width. */
    private val radius get() = width * 1.00f
    /** Where the top of the ring sits. */
    private val arcTop get() = height * 0.50f
    /**
     * Only the ring's top shows: width 400 and height 300 put the top at 150 and the centre at
     * 550.
     */
    private val centreY get() = arcTop + radius

    /** How thick the ring is. */
    private val thickness get() = height * 0.18f

    private fun targetAt(x: Float, y: Float): Target {
        val r = hypot(x - width / 2f, y - centreY)
        // The touch band reaches 24 dp inside and 40 dp outside the drawn stroke.
        if (r < radius - thickness / 2 - ink.dp(24f) || r > radius + thickness / 2 + ink.dp(40f)) return Target.NONE
        // Which side of the top.
        val angle = Math.toDegrees(atan2((x - width / 2f).toDouble(), (centreY - y).toDouble())).toFloat()
        return when {
            // The drawn arcs span 4°–28° either side of the top. These hit ranges are wider,
            // 2°–48°, and the ±2° at the very top selects nothing.
            angle in -48f..-2f -> Target.CANCEL
            angle in 2f..48f -> Target.ACTION
            else -> Target.NONE
        }
    }

    private fun hint(): String = when {
        recognizing -> "正在识别…"
        !holding -> "说完点下面的话筒"
        target == Target.CANCEL -> "松手撤回"
        target == Target.ACTION -> "松手$actionLabel"
        else -> "松手结束"
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()

        // A soft brand-coloured glow behind everything.
        glow.shader = RadialGradient(w / 2, h * 0.55f, w * 0.6f,
            withAlpha(palette.brand, 56), withAlpha(palette.brand, 0), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, glow)

        drawWave(canvas, h * 0.17f)

        drawPad(canvas, Target.CANCEL, "撤回输入")
        drawPad(canvas, Target.ACTION, actionLabel)

        ink.text(canvas, hint(), 13f, palette.gloss, w / 2f, arcTop + thickness / 2 + h * 0.09f)

        // The button. It shrinks while held.
        val cx = w / 2f
        val cy = h * 0.80f
        val r = ink.dp(if (holding) 18f else 24f)
        paint.style = Paint.Style.FILL
        paint.color = palette.surface
        canvas.drawCircle(cx, cy, r, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ink.dp(1.5f)
        paint.color = withAlpha(palette.brand, 128)
        canvas.drawCircle(cx, cy, r, paint)
        paint.style = Paint.Style.FILL
        if (!holding) ink.icon(canvas, PanelIcons.Icon.MIC, cx, cy, 22f, palette.brand)

        // The two corners: hide, and back to the keyboard.
        val y = h - ink.dp(22f)
        ink.icon(canvas, PanelIcons.Icon.HIDE, ink.dp(40f), y, 22f, palette.gloss)
        ink.icon(canvas, PanelIcons.Icon.KEYBOARD, w - ink.dp(40f), y, 24f, palette.gloss)
    }

    /** One of the two pads along the ring. */
    private fun drawPad(canvas: Canvas, which: Target, label: String) {
        val sign = if (which == Target.CANCEL) -1f else 1f
        val active = target == which
        val cx = width / 2f
        rect.set(cx - radius, centreY - radius, cx + radius, centreY + radius)

        // The arc you are meant to slide into.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = thickness
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = if (active) palette.brand else withAlpha(palette.functionalKey, 0xA0)
        // One arc on each side of the top.
        val start = if (sign < 0) -90f - PAD_TO else -90f + PAD_FROM
        canvas.drawArc(rect, start, PAD_TO - PAD_FROM, false, paint)
        paint.style = Paint.Style.FILL
        paint.strokeCap = Paint.Cap.BUTT

        // The label sits on the arc and leans with it.
        // ±16° is the middle of each 4°–28° arc, measured from the top, hence sin for x and cos
        // for y.
        val labelAngle = sign * (PAD_FROM + PAD_TO) / 2
        val angle = Math.toRadians(labelAngle.toDouble())
        val lx = cx + radius * sin(angle).toFloat()
        val ly = centreY - radius * cos(angle).toFloat()
        canvas.save()
        canvas.rotate(labelAngle, lx, ly)
        ink.text(canvas, label, 16f,
            if (active) palette.onBrand else palette.text, lx, ly, bold = active)
        canvas.restore()
    }

    private fun drawWave(canvas: Canvas, cy: Float) {
        val total = width * 0.42f
        val left = (width - total) / 2f
        val gap = total / BARS
        val weight = ink.dp(3f)
        val max = ink.dp(18f)

        for (i in 0 until BARS) {
            // The bars are tallest in the middle and fall away towards the ends.
            val edge = 1f - abs(i - (BARS - 1) / 2f) / BARS
            val live = if (recognizing) 0f else levels[i]
            // h is a half-height, and its floor of weight/2 keeps each bar at least a round dot.
            val h = weight / 2 + (max - weight / 2) * live * edge
            val x = left + gap * (i + 0.5f)
            paint.color = withAlpha(palette.brand, (140 + 115 * edge).toInt().coerceAtMost(255))
            rect.set(x - weight / 2, cy - h, x + weight / 2, cy + h)
            canvas.drawRoundRect(rect, weight / 2, weight / 2, paint)
        }
    }

    /** Taps while not holding: the arcs, the mic button and the two corners. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event returns true: without claiming ACTION_DOWN the view would never see the
        // ACTION_UP.
        if (event.actionMasked != MotionEvent.ACTION_UP || holding || recognizing)
            return true
        // These positions repeat onDraw's corner row and button centre; change both together.
        val y = height - ink.dp(22f)
        val cy = height * 0.80f
        val hit = ink.dp(32f)
        // The arcs are checked before the button and corners, so they win any overlap.
        when (targetAt(event.x, event.y)) {
            Target.CANCEL -> actions.onCancel()
            Target.ACTION -> actions.onFinish(act = true, hide = false)
            Target.NONE -> when {
                hypot(event.x - width / 2f, event.y - cy) < hit ->
                    actions.onFinish(act = false, hide = false)
                // The left corner finishes and hides; the right one finishes without hiding.
                event.y > y - hit && event.x < ink.dp(80f) ->
                    actions.onFinish(act = false, hide = true)
                event.y > y - hit && event.x > width - ink.dp(80f) ->
                    actions.onFinish(act = false, hide = false)
                else -> return true
            }
        }
        Haptics.tap(context)
        return true
    }

    /**
     * Replaces the alpha byte; alpha is expected in 0–255.
     */
    private fun withAlpha(color: Int, alpha: Int) = (color and 0x00FFFFFF) or (alpha shl 24)

    private companion object {
        const val BARS = 32
        const val PAD_FROM = 4f
        const val PAD_TO = 28f
    }
}
