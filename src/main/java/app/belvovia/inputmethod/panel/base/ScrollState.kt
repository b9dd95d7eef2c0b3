/*
 * Holds one scroll offset kept within 0..max, changed directly by drag or animated by an
 * OverScroller fling whose position compute copies into offset on each call. A fling advances only
 * as often as compute is called; stop and reset cancel it, and lowering max pulls offset back into
 * range.
 */
package app.belvovia.inputmethod.panel.base

import android.content.Context
import android.widget.OverScroller

/** One scrollable axis: offset, drag clamping, and fling. */
internal class ScrollState(context: Context) {

    private val scroller = OverScroller(context)

    var offset = 0f
        private set

    var max = 0f
        set(value) {
            field = value.coerceAtLeast(0f)
            offset = offset.coerceIn(0f, field)
        }

    fun reset() {
        scroller.forceFinished(true)
        offset = 0f
    }

    fun stop() = scroller.forceFinished(true)

    fun drag(delta: Float) {
        offset = (offset + delta).coerceIn(0f, max)
    }

    /**
     * The fling runs on the scroller's y axis bounded to 0..max, and the velocity is negated, so a
     * positive velocity lowers the offset while a positive drag delta raises it.
     */
    fun fling(velocity: Float) = scroller.fling(0, offset.toInt(), 0, -velocity.toInt(), 0, 0, 0, max.toInt())

    /** True while the fling is still in progress. */
    fun compute(): Boolean {
        if (!scroller.computeScrollOffset()) return false
        offset = scroller.currY.toFloat().coerceIn(0f, max)
        return true
    }
}
