/*
 * Draws the resize-mode bar and turns one touch gesture on it into either height drags or a tap on
 * 完成. draw paints a grip, a hint and the button; onTouch tracks the gesture from down to up. The
 * grip and the button bounds share one rect, so draw finishes with the grip before asking for the
 * button.
 */
package app.belvovia.inputmethod.candidates

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.view.MotionEvent
import app.belvovia.inputmethod.theme.Palette
import kotlin.math.abs

/**
 * 改高模式的内容：顶部一根抓手、一行提示，右侧一个“完成”——点它就退出改高。
 */
class ResizeHandle(
    private val palette: Palette,
    private val density: Float,
    private val barHeight: Float,
    // dy：手指上移为正；done 表示拖动结束
    private val onDrag: (dy: Float, done: Boolean) -> Unit,
    private val onDone: () -> Unit,
) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val rect = RectF()
    private var startY = 0f
    private var dragged = false

    fun draw(canvas: Canvas, viewWidth: Int) {
        val cx = viewWidth / 2f

        // 顶部一根抓手
        fill.color = palette.faint
        rect.set(cx - 22 * density, 10 * density, cx + 22 * density, 15 * density)
        canvas.drawRoundRect(rect, 3 * density, 3 * density, fill)
        label.textSize = 11.5f * density
        label.color = palette.gloss
        canvas.drawText("上下拖动调整键盘高度", cx, barHeight / 2 + 12 * density, label)

        // 右侧一个“完成”
        val done = doneBounds(viewWidth)
        fill.color = palette.brand
        canvas.drawRoundRect(done, 15 * density, 15 * density, fill)
        label.textSize = 14f * density
        label.color = palette.onBrand
        canvas.drawText("完成", done.centerX(), done.centerY() + 5 * density, label)
    }

    fun onTouch(event: MotionEvent, viewWidth: Int): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // rawY is in screen coordinates, so the distance stays steady even if the view
                // moves while the height changes.
                startY = event.rawY
                dragged = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Always measured from the down point, not the last move: a finger 30 px above its
                // start gives dy = 30.
                val dy = startY - event.rawY
                // A drag starts only past 6 dp (18 px at density 3), so small jitter still counts
                // as a tap.
                if (!dragged && abs(dy) > 6 * density) dragged = true
                if (dragged) onDrag(dy, false)
                return true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // A drag never triggers 完成, even if it ends on the button, and nor does a
                // cancelled press.
                if (dragged) onDrag(startY - event.rawY, true)
                else if (event.actionMasked == MotionEvent.ACTION_UP && doneBounds(viewWidth).contains(event.x, event.y)) onDone()
            }
        }
        // Every event is consumed, so later moves and the up of the same gesture keep arriving
        // here.
        return true
    }

    // 复用同一个 rect 返回“完成”按钮的区域
    private fun doneBounds(viewWidth: Int): RectF {
        // A 64 by 30 dp pill centred on the bar's midline, 12 dp in from the right; at width 1080
        // and density 3 it spans x 852 to 1044.
        rect.set(
            viewWidth - 76 * density,
            barHeight / 2 - 15 * density,
            viewWidth - 12 * density,
            barHeight / 2 + 15 * density,
        )
        return rect
    }
}
