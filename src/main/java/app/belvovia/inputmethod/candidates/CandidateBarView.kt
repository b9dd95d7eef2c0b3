/*
 * Draws a fixed-height bar that shows exactly one thing at a time: resize controls while resizing,
 * otherwise a notice or the toolbar when the strip is empty, otherwise the scrollable pre-edit and
 * candidate strip with a trailing expand column. Touches pass through onTouchEvent to the resize
 * handle, then the open popup, and otherwise to a GestureDetector. Scrolls and flings share one
 * OverScroller and move either the toolbar offset or the view's scrollX, as toolbarShown decides.
 * Taps and long presses become Listener calls, and long presses open a popup of senses plus an
 * optional forget row. Callers feed content through show and showNotice.
 */
package app.belvovia.inputmethod.candidates

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.core.frame.Candidate
import app.belvovia.inputmethod.keyboard.Haptics
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.popup.ChoicePopup
import app.belvovia.inputmethod.settings.ToolbarTool
import app.belvovia.inputmethod.theme.Palette
import kotlin.math.max

class CandidateBarView(
    context: Context,
    private val palette: Palette,
    textScale: Float,
    private val source: StripSource,
    tools: List<ToolbarTool>,
    private val listener: Listener
) : View(context) {

    private val density = resources.displayMetrics.density
    /**
     * Grows with textScale but never shrinks below the base size; at density 2 and textScale 1.5
     * it is 186px, and at textScale 0.8 it stays 124px.
     */
    val barHeight = 62f * density * max(1f, textScale)

    private val strip = CandidateStrip(density, barHeight, textScale, palette.gloss)
    private val toolbar = Toolbar(context, palette, density, barHeight, tools)
    /**
     * The end callback clears resizing, and its setter then redraws the bar back to its normal
     * contents.
     */
    private val resizeHandle = ResizeHandle(palette, density, barHeight, listener::onResizeDrag) { resizing = false }
    private val popup = ChoicePopup(this, palette)
    private val divider = Paint().apply {
        color = palette.faint; strokeWidth = max(1f, 0.7f * density)
    }

    /** Width of the expand column on the strip's trailing edge. */
    private val expandSlot = 46f * density
    private val expandFill = Paint()
    private val expandIcon = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = palette.text }
    private val expandable get() = strip.candidates.isNotEmpty()
    /**
     * At width 1080 and density 3 the slot is 138px, which leaves 942px for candidates; with no
     * candidates the strip spans the full width.
     */
    private val stripWidth get() = if (expandable) width - expandSlot.toInt() else width

    /** Temporary message shown in place of the toolbar, with the action a tap on it runs. */
    private var notice: Pair<String, () -> Unit>? = null

    /** Whether drags are steering the pre-edit caret. */
    private var onPreedit = false

    /** Candidate the open popup belongs to, and the popup row that forgets it. */
    private var popupIndex = -1
    /**
     * Index of the forget row within the popup items, or -1 when the candidate has none.
     */
    private var forgetItem = -1

    /** Whether the open popup is the forget prompt on its own. */
    private var forgetOnly = false

    private val scroller = OverScroller(context)

    /** Caret last reached by a pre-edit drag, so each caret fires only once. */
    private var dragCaret = -1

    /**
     * Runs either from the delayed timer or directly, when content replaces the notice or the
     * notice is tapped.
     */
    private val clearNotice = Runnable {
        notice = null
        invalidate()
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Stops a running fling under the finger; returning true lets the detector deliver the
            // rest of the gesture.
            scroller.forceFinished(true)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (onPreedit) {
                dragCaret(e2.x)
                return true
            }
            // dx is positive when the finger moves left, so it is added to the offset; the view's
            // own scroll is clamped to 0..maxScroll.
            if (toolbarShown) {
                toolbar.scrollTo(toolbar.offset + dx, width)
                invalidate()
            } else {
                scrollTo((scrollX + dx).toInt().coerceIn(0, maxScroll()), 0)
            }
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            if (onPreedit) return true
            if (toolbarShown) {
                // Velocity is negated because content moves against the finger; the toolbar's
                // range runs from 0 to its maxOffset.
                scroller.fling(toolbar.offset.toInt(), 0, -vx.toInt(), 0, 0, toolbar.maxOffset(width).toInt(), 0, 0)
            } else {
                scroller.fling(scrollX, 0, -vx.toInt(), 0, 0, maxScroll(), 0, 0)
            }
            // Schedules computeScroll, which steps the scroller frame by frame.
            postInvalidateOnAnimation()
            return true
        }

        override fun onLongPress(e: MotionEvent) = openTranslations(e)

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            handleTap(e.x, e.y)
            return true
        }
    })

    init {
        setBackgroundColor(palette.board)
    }

    private var resizing = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * False while a notice covers an empty strip, so gestures then move scrollX rather than the
     * toolbar.
     */
    private val toolbarShown get() = !resizing && strip.isEmpty() && notice == null

    /** Swap the strip for its resize controls. */
    fun startResize() {
        resizing = true
    }

    fun show(preedit: String, candidates: List<Candidate>) {
        closePopup()
        // An empty update keeps a pending notice visible; real content clears it at once.
        if (preedit.isNotEmpty() || candidates.isNotEmpty()) clearNotice.run()
        strip.show(preedit, candidates)
        scroller.forceFinished(true)
        // New content always starts scrolled to its leading edge.
        scrollTo(0, 0)
        repaint()
    }

    /** Surface the one temporary message the strip carries. */
    fun showNotice(message: String, action: () -> Unit) {
        notice = message to action
        // Dropping the earlier timer gives each new notice its full NOTICE_MS.
        removeCallbacks(clearNotice)
        postDelayed(clearNotice, NOTICE_MS)
        invalidate()
    }

    private fun repaint() {
        // Candidate 0 is passed when no popup is open, because popupIndex is then -1.
        strip.paint(
            if (strip.isEmpty()) null else source.render(max(popupIndex, 0), palette.dark, stripWidth)
        )
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is always barHeight; only the width follows the parent's spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), barHeight.toInt())
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Each frame sends the scroller position to whichever target toolbarShown picks at
            // that moment.
            if (toolbarShown) toolbar.scrollTo(scroller.currX.toFloat(), width)
            else scrollTo(scroller.currX, 0)
            postInvalidateOnAnimation()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Priority is resize handle, then notice, then toolbar, and the strip only when it has
        // content.
        if (resizing) {
            resizeHandle.draw(canvas, width)
            return
        }
        val notice = this.notice
        if (strip.isEmpty() && notice != null) {
            toolbar.drawNotice(canvas, width, notice.first)
            return
        }
        if (strip.isEmpty()) {
            toolbar.draw(canvas, width)
            return
        }
        strip.draw(canvas, scrollX, stripWidth)
        if (expandable) drawExpand(canvas)
        // Drawn from scrollX because the canvas is translated by the scroll, which keeps the
        // divider fixed on screen.
        canvas.drawRect(
            scrollX.toFloat(),
            height - divider.strokeWidth,
            scrollX.toFloat() + width,
            height.toFloat(),
            divider
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (resizing) return resizeHandle.onTouch(event, width)
        if (popup.showing) return onPopupTouch(event)
        // Recognise a pre-edit press here, before any gesture runs, so a drag can never
        // be mistaken for the scroll between candidates.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Long press is disabled on the pre-edit so that holding it still lets the caret be
            // dragged.
            onPreedit = !strip.isEmpty() && strip.caretAt(event.x, event.y) >= 0
            dragCaret = -1
            gestures.setIsLongpressEnabled(!onPreedit)
        }
        return gestures.onTouchEvent(event)
    }

    /** Keep the strip's trailing edge for the chevron; everything past it is its own button. */
    private fun drawExpand(canvas: Canvas) {
        // Adding scrollX pins the chevron column to the screen's right edge whatever the scroll
        // position.
        val left = scrollX.toFloat() + stripWidth
        expandFill.color = strip.background
        canvas.drawRect(left, 0f, scrollX.toFloat() + width, height.toFloat(), expandFill)
        // Centres the chevron between the candidate row's top and the bar's bottom.
        val midY = (strip.candidatesTop + height) / 2f
        canvas.drawRect(left, midY - 12f * density, left + divider.strokeWidth, midY + 12f * density, divider)
        PanelIcons.draw(canvas, PanelIcons.Icon.EXPAND, left + expandSlot / 2, midY, 24f * density, expandIcon)
    }

    /** While the pre-edit is held, snap the caret to whatever the finger is over. */
    private fun dragCaret(x: Float) {
        val caret = strip.caretNear(x)
        // Haptics and the listener fire only when the caret changes, not on every move event.
        if (caret >= 0 && caret != dragCaret) {
            dragCaret = caret
            Haptics.tap(context)
            listener.onMoveCaret(caret)
        }
    }

    private fun handleTap(x: Float, y: Float) {
        // Checks run in a fixed order: expand column, pre-edit caret, candidate, notice, logo,
        // hide button, then toolbar tools.
        if (expandable && x >= stripWidth) {
            listener.onExpand()
            return
        }
        val caret = strip.caretAt(x, y)
        if (caret >= 0) {
            listener.onMoveCaret(caret)
            return
        }
        if (!strip.isEmpty()) {
            // Adding scrollX turns the screen x into a strip content x; a negative index means a
            // gap and is ignored.
            strip.indexAt(x + scrollX).takeIf { it >= 0 }?.let { listener.onSelect(it) }
            return
        }
        val notice = this.notice
        if (notice != null) {
            val action = notice.second
            // The notice is cleared before its action runs, so the action can post a fresh notice
            // that stays.
            clearNotice.run()
            action()
            return
        }
        when {
            toolbar.onLogo(x) -> listener.openFunctions()
            toolbar.onHide(x, width) -> listener.hideKeyboard()
            else -> {
                val tool = toolbar.toolAt(x, width)
                when {
                    tool == ToolbarTool.RESIZE -> startResize()
                    tool != null -> listener.onToolbar(tool)
                }
            }
        }
    }

    private fun openTranslations(event: MotionEvent) {
        if (event.x >= stripWidth) return // the chevron column is its own button
        val index = strip.indexAt(event.x + scrollX)
        val candidate = strip.candidates.getOrNull(index) ?: return
        val senses = candidate.senses
        // With no senses and nothing to forget there is nothing to offer.
        if (senses.isEmpty() && !candidate.forgettable) return

        // Setting the index before repaint makes the strip render this candidate while the popup
        // is open.
        popupIndex = index
        repaint()
        Haptics.hold(context)

        // Each note joins pos and reading with a space and skips nulls, so pos "n" with no reading
        // gives "n".
        val items = senses.map { ChoicePopup.Item(it.text, listOfNotNull(it.pos, it.reading).joinToString(" "), it.fresh) } +
            if (candidate.forgettable) listOf(
                ChoicePopup.Item(
                    context.getString(R.string.candidate_forget),
                    context.getString(R.string.candidate_forget_note)
                )
            ) else emptyList()
        // The forget row follows the senses, so with three senses it is row 3.
        forgetItem = if (candidate.forgettable) senses.size else -1
        forgetOnly = senses.isEmpty()
        // Preselects the first sense, or nothing when only the forget row is shown.
        popup.show(items, if (senses.isEmpty()) -1 else 0, event.rawX, 0f)
    }

    private fun onPopupTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> popup.track(
                event.rawX,
                event.y > height + 24 * density || (forgetOnly && event.y > 0)
            )
            MotionEvent.ACTION_UP -> {
                // Both values are read first because closePopup resets popupIndex.
                val index = popupIndex
                val forget = forgetItem
                // A null result means no row was chosen; the forget row's index calls onForget,
                // and any other row selects that sense.
                when (val chosen = closePopup()) {
                    null -> Unit
                    forget -> listener.onForget(index)
                    else -> listener.onSelectTranslation(index, chosen)
                }
            }
            MotionEvent.ACTION_CANCEL -> closePopup()
        }
        return true
    }

    private fun closePopup(): Int? {
        val chosen = if (popup.showing) popup.finish() else null
        // Only indices above 0 render differently from the default, because repaint floors the
        // index at 0.
        val dirty = popupIndex > 0
        popupIndex = -1
        if (dirty) repaint()
        return chosen
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dismisses the popup so it does not outlive the bar.
        closePopup()
    }

    /**
     * Content 1500px wide in a 942px strip scrolls up to 558px; shorter content gives 0.
     */
    private fun maxScroll() = max(0, (strip.contentWidth - stripWidth).toInt())

    interface Listener {
        /** Move the pre-edit caret to the given position. */
        fun onMoveCaret(index: Int)

        /** A resize drag step; [done] is set when the resize ends. */
        fun onResizeDrag(deltaPx: Float, done: Boolean)
        fun onSelect(index: Int)
        fun onSelectTranslation(index: Int, sense: Int)
        fun onForget(index: Int)
        fun openFunctions()
        fun onToolbar(tool: ToolbarTool)
        fun hideKeyboard()
        fun onExpand()
    }

    private companion object {
        /** How long a notice stays on the strip. */
        const val NOTICE_MS = 5_000L
    }
}
