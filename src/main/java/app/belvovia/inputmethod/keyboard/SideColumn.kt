/*
 * Holds the state of a vertically scrolling list drawn inside a host view. The host sets bounds,
 * items and enabled, forwards touches to onTouch and draws through visibleItems. A pointer landing
 * inside the bounds is claimed. Moving it past a slop scrolls, and lifting it without dragging
 * selects the row under the finger. Drawing and hit testing share one scroll offset.
 */
package app.belvovia.inputmethod.keyboard

import android.graphics.RectF
import android.view.MotionEvent
import kotlin.math.abs

/** 可拖动滚动的竖排条目列，点按条目回调 [onItem]。 */
class SideColumn(private val density: Float, private val onItem: (String) -> Unit) {

    var items: List<String> = emptyList()
        set(value) {
            // Scroll resets only when the list really changes, so assigning an equal list keeps
            // the position.
            if (value != field) {
                field = value
                scroll = 0f
            }
        }

    var bounds = RectF()
    var enabled = false

    /**
     * Four and a half rows fill the bounds, so 180 px of height gives 40 px rows.
     */
    private val itemHeight get() = bounds.height() / VISIBLE_ITEMS
    private var scroll = 0f
    /**
     * With 10 rows of 40 px in 180 px, scroll ranges from 0 to 220.
     */
    private val maxScroll get() = (items.size * itemHeight - bounds.height()).coerceAtLeast(0f)

    private var pointer = -1
    private var lastY = 0f
    private var dragged = false

    fun visibleItems(draw: (String, y: Float) -> Unit) {
        items.forEachIndexed { index, item ->
            val y = bounds.top + itemHeight * (index + 0.5f) - scroll
            // Rows up to one row height beyond either edge are still passed, so partly visible
            // rows get drawn.
            if (y > bounds.top - itemHeight && y < bounds.bottom + itemHeight) draw(item, y)
        }
    }

    /** @return 事件是否被本列消费。 */
    fun onTouch(event: MotionEvent, invalidate: () -> Unit): Boolean {
        val index = event.actionIndex
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                if (enabled && bounds.contains(event.getX(index), event.getY(index))) {
                    pointer = event.getPointerId(index)
                    lastY = event.getY(index)
                    dragged = false
                    return true
                }
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                val current = event.findPointerIndex(pointer)
                if (current < 0) return false
                val delta = lastY - event.getY(current)
                // After movement first exceeds 8 dp the gesture is a drag, and every later move
                // scrolls, however small.
                if (dragged || abs(delta) > DRAG_SLOP_DP * density) {
                    dragged = true
                    scroll = (scroll + delta).coerceIn(0f, maxScroll)
                    lastY = event.getY(current)
                    invalidate()
                }
                // Moves are never reported as consumed.
                return false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                if (event.getPointerId(index) != pointer) return false
                pointer = -1
                // A tap maps y to a row after adding the scroll. At scroll 60 with 40 px rows, a
                // lift 30 px below the top gives (30 + 60) / 40 = 2.25, which is row 2.
                if (!dragged) {
                    items.getOrNull(((event.getY(index) - bounds.top + scroll) / itemHeight).toInt())
                        ?.let(onItem)
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                pointer = -1
                return false
            }
        }
        return false
    }

    private companion object {
        const val DRAG_SLOP_DP = 8
        const val VISIBLE_ITEMS = 4.5f
    }
}
