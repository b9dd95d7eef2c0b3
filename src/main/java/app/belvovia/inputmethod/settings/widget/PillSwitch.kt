/*
 * Draws a fixed 50 by 30 dp toggle whose track color and knob place both follow one position value
 * from 0 to 1. Clicks call toggle, which animates; setChecked snaps without animating. Both go
 * through set, which updates checked, moves position directly or through a ValueAnimator, and
 * fires onChange only on a real change.
 */
package app.belvovia.inputmethod.settings.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable

/**
 * A hand-drawn switch: a rounded track that blends from the off color to
 * the on color, and a round knob traveling along it with a short
 * animated slide, that stays inside the track edges.
 */
class PillSwitch(context: Context, private val on: Int, private val off: Int) :
    View(context), Checkable {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var checked = false
    private var animator: ValueAnimator? = null

    /** Knob position, 0f = off, 1f = on. */
    private var position = 0f

    /**
     * Fires for programmatic setChecked as well as taps, but only when the value actually changes.
     */
    var onChange: ((Boolean) -> Unit)? = null

    init {
        isClickable = true
        isFocusable = true
        setOnClickListener { toggle() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's measure specs are ignored.
        setMeasuredDimension((WIDTH_DP * density).toInt(), (HEIGHT_DP * density).toInt())
    }

    override fun isChecked(): Boolean = checked

    override fun setChecked(value: Boolean) = set(value, animate = false)

    override fun toggle() = set(!checked, animate = true)

    private fun set(value: Boolean, animate: Boolean) {
        // Taken only while no animator has been created: re-applies the current state and redraws
        // without calling onChange.
        if (value == checked && animator == null) {
            position = if (value) 1f else 0f
            invalidate()
            return
        }
        val changed = value != checked
        checked = value
        // Cancelling a running slide and starting the next one from the current position lets a
        // quick second tap reverse smoothly.
        animator?.cancel()
        val target = if (value) 1f else 0f
        // A detached view jumps straight to the target, since nothing is on screen to animate.
        if (animate && isAttachedToWindow) {
            animator = ValueAnimator.ofFloat(position, target).apply {
                duration = ANIMATION_MS
                addUpdateListener {
                    position = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            position = target
            invalidate()
        }
        if (changed) onChange?.invoke(value)
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val w = width.toFloat()
        paint.color = blend(off, on, position)
        rect.set(0f, 0f, w, h)
        canvas.drawRoundRect(rect, h / 2, h / 2, paint)

        val r = h / 2 - 2 * density
        val minX = 2 * density + r
        val maxX = w - 2 * density - r
        // The knob keeps a 2dp margin inside the track. At 30dp height, r is 13dp, so cx runs from
        // 15dp to 35dp and sits at 25dp for position 0.5.
        val cx = minX + (maxX - minX) * position
        paint.color = SHADOW
        // The shadow is drawn first and 0.8dp lower, so the knob covers all of it but the bottom
        // edge.
        canvas.drawCircle(cx, h / 2 + 0.8f * density, r, paint)
        paint.color = KNOB
        canvas.drawCircle(cx, h / 2, r, paint)
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reported as a platform switch so accessibility services announce it together with its
        // checked state.
        info.className = "android.widget.Switch"
        info.isCheckable = true
        info.isChecked = checked
    }

    private fun blend(a: Int, b: Int, t: Float): Int {
        // Interpolates each ARGB channel linearly and truncates the result: halfway from 0x00 to
        // 0xFF gives 127.
        fun ch(shift: Int) = (((a shr shift) and 0xFF) + (((b shr shift) and 0xFF) -
            ((a shr shift) and 0xFF)) * t).toInt()
        return (ch(24) shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    companion object {
        private const val WIDTH_DP = 50
        private const val HEIGHT_DP = 30
        private const val ANIMATION_MS = 180L
        private const val KNOB = 0xFFFFFFFF.toInt()
        private const val SHADOW = 0x22000000
    }
}
