package app.belvovia.inputmethod.panel.base

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import app.belvovia.inputmethod.keyboard.Haptics
import app.belvovia.inputmethod.panel.PanelActions
import app.belvovia.inputmethod.theme.Palette
import kotlin.math.abs

/**
 * Base for panel screens rendered on the board.
 *
 * Owns the things every panel needs: a themed surface, a floating header card with a
 * back key, scrollable regions and horizontal swipes driven by a single gesture
 * detector, and a shared drawing context. Subclasses only describe what to draw and
 * what a gesture means.
 */
internal abstract class PanelView(
    context: Context,
    palette: Palette,
    protected val actions: PanelActions,
    protected val headerHeight: Float,
) : View(context) {

    /**
     * Ink takes the screen density so every dp value used below converts to pixels the same way.
     */
    protected val ink: Ink = Ink(palette, resources.displayMetrics.density)
    protected val palette: Palette get() = ink.palette

    /** Panels without a header have body content at the very top. */
    protected open val hasHeader: Boolean = true

    // A registered scroll region and the hit test that routes drags to it.
    protected class Scrollable(
        val state: ScrollState,
        val horizontal: Boolean,
        val contains: (Float, Float) -> Boolean,
    )

    /**
     * Kept in registration order; when regions overlap, the one registered first takes the drag.
     */
    private val scrollables = mutableListOf<Scrollable>()
    private var dragging: Scrollable? = null
    private var swiping = false
    /**
     * Stays true from the down event until the first scroll event, which fixes the gesture's
     * direction once.
     */
    private var undecided = false
    /**
     * Only onFling sets this, and only during a swipe; it is read when the finger lifts.
     */
    private var flungLeft = false

    private val headerCard = RectF()

    init {
        setBackgroundColor(palette.board)
    }

    // -- registration & lifecycle ----------------------------------------------------

    protected fun scrollable(horizontal: Boolean, contains: (Float, Float) -> Boolean): ScrollState =
        ScrollState(context).also { scrollables += Scrollable(it, horizontal, contains) }

    /**
     * Every running fling advances together, and frames keep coming only while at least one is
     * still moving.
     */
    override fun computeScroll() {
        var alive = false
        for (s in scrollables) if (s.state.compute()) alive = true
        if (alive) postInvalidateOnAnimation()
    }

    // -- gestures --------------------------------------------------------------------

    /** Whether a horizontal drag starting at these coordinates is a swipe handled by [onSwipe]. */
    protected open fun swipeable(x: Float, y: Float): Boolean = false
    /** Live horizontal swipe distance since the gesture began. */
    protected open fun onSwipe(dx: Float) {}
    /**
     * Runs once per swipe, on lift or cancel; cancelled is true only for ACTION_CANCEL.
     */
    protected open fun onSwipeEnd(flungLeft: Boolean, cancelled: Boolean) {}
    /** A long press at the given point. */
    protected open fun onHold(x: Float, y: Float, rawX: Float) {}
    protected abstract fun onTap(x: Float, y: Float)

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Touching the panel freezes any fling still running.
            scrollables.forEach { it.state.stop() }
            dragging = scrollables.firstOrNull { it.contains(e.x, e.y) }
            undecided = true
            swiping = false
            flungLeft = false
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // The direction is chosen only on the first scroll event. A tie in distance counts as
            // vertical, so it goes to the body.
            if (undecided && e1 != null) {
                undecided = false
                swiping = abs(e2.x - e1.x) > abs(e2.y - e1.y) && swipeable(e1.x, e1.y)
                // once claimed horizontally, the body never also scrolls this gesture
                if (swiping) dragging = null
            }
            // Swipes report the total distance from the down point, not this event's increment.
            if (swiping && e1 != null) { onSwipe(e2.x - e1.x); invalidate(); return true }
            val s = dragging ?: return false
            // GestureDetector distances are previous minus current position, so moving the finger
            // up or left raises the offset.
            s.state.drag(if (s.horizontal) dx else dy)
            invalidate()
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            if (swiping) {
                // Needs a leftward speed above FLING_DP dp per second that is also mostly
                // horizontal. At density 2 that is 2000 px/s.
                flungLeft = vx < -ink.dp(FLING_DP) && abs(vx) > abs(vy)
                return true
            }
            val s = dragging ?: return false
            // Velocity is positive when the finger moves down or right; ScrollState negates it.
            s.state.fling(if (s.horizontal) vx else vy)
            postInvalidateOnAnimation()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            // a long press is a hold-on-item, not a body drag
            dragging = null
            onHold(e.x, e.y, e.rawX)
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            Haptics.tap(context)
            // The back key is the leftmost BACK_WIDTH_DP of the header strip, and exists only when
            // the panel has a header.
            if (hasHeader && e.y < headerHeight && e.x < ink.dp(BACK_WIDTH_DP)) onBack() else onTap(e.x, e.y)
            invalidate()
            return true
        }
    })

    protected open fun onBack() = actions.closePanel()

    /** Taps on the header's right control. */
    protected fun isRightIcon(x: Float, y: Float): Boolean =
        y < headerHeight && x > width - ink.dp(BACK_WIDTH_DP)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector must run first, because onFling fires on this same ACTION_UP and sets
        // flungLeft before the check below.
        val consumed = gestures.onTouchEvent(event)
        when (event.actionMasked) {
            // GestureDetector has no lift callback for scrolls, so the end of a swipe is caught
            // here.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (swiping) {
                val cancelled = event.actionMasked == MotionEvent.ACTION_CANCEL
                swiping = false
                onSwipeEnd(flungLeft, cancelled)
                invalidate()
            }
        }
        return consumed
    }

    // -- drawing ---------------------------------------------------------------------

    /** Floating header card: left key, an optional tab strip, and an optional right control. */
    protected fun drawHeader(canvas: Canvas, tabs: Tabs?, rightIcon: PanelIcons.Icon? = null, leftIcon: PanelIcons.Icon = PanelIcons.Icon.BACK) {
        // Insets are 6dp on the left, right and top, and 4dp at the bottom.
        headerCard.set(ink.dp(6f), ink.dp(6f), width - ink.dp(6f), headerHeight - ink.dp(4f))
        headerCard.offset(0f, ink.density) // shadow sits one pixel beneath the card
        ink.round(canvas, headerCard, CARD_RADIUS, palette.keyShadow)
        // Moving back lets the surface cover the shadow except for a 1dp sliver along the bottom.
        headerCard.offset(0f, -ink.density)
        ink.round(canvas, headerCard, CARD_RADIUS, palette.surface)
        val cy = headerCard.centerY()
        // The icon is centred in the left column, 28dp from the edge.
        ink.icon(canvas, leftIcon, ink.dp(BACK_WIDTH_DP) / 2f, cy, 24f,
            if (leftIcon == PanelIcons.Icon.BACK) palette.text else palette.brand)
        // Tabs fill the space between the left and right 56dp columns.
        tabs?.let { it.setBounds(ink.dp(BACK_WIDTH_DP), headerCard.top, width - ink.dp(BACK_WIDTH_DP), headerCard.bottom); it.draw(canvas) }
        rightIcon?.let { ink.icon(canvas, it, width - ink.dp(BACK_WIDTH_DP) / 2f, cy, 24f, palette.gloss) }
    }

    protected companion object {
        private const val CARD_RADIUS = 14f
        const val BACK_WIDTH_DP = 56f
        /**
         * This is in dp per second, converted through density before it is compared with velocity.
         */
        const val FLING_DP = 1000f
    }
}
