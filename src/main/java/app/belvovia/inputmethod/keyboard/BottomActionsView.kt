/*
 * Draws a strip with one action icon at each end and reports which end was tapped. The view is the
 * strip height plus the bottom inset. A fixed-width slot at each side serves both for placing the
 * icon and for hit testing.
 */
package app.belvovia.inputmethod.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.settings.BottomAction
import app.belvovia.inputmethod.theme.Palette

class BottomActionsView(
    context: Context,
    palette: Palette,
    private val inset: Int,
    private val left: BottomAction,
    private val right: BottomAction,
    private val onAction: (BottomAction) -> Unit,
) : View(context) {

    private val density = resources.displayMetrics.density
    private val stripHeight = 40f * density
    /**
     * Each end's slot is 72 dp wide. Its midpoint centres the icon and its full width is the touch
     * area.
     */
    private val slotWidth = 72f * density
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = palette.gloss }

    init {
        setBackgroundColor(palette.board)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the full offered width and a height of strip plus inset; at density 2 with an
        // inset of 30 px that is 80 + 30 = 110 px.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            (stripHeight + inset).toInt(),
        )
    }

    override fun onDraw(canvas: Canvas) {
        // Icons sit 2 dp below the strip's midpoint, and the inset area below stays empty.
        val cy = stripHeight / 2f + 2f * density
        left.icon?.let { PanelIcons.draw(canvas, it, slotWidth / 2f, cy, 24f * density, stroke) }
        right.icon?.let { PanelIcons.draw(canvas, it, width - slotWidth / 2f, cy, 24f * density, stroke) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the finger lift acts, judged by its x. A lift in the middle gap between the two
        // slots fires nothing.
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            when {
                event.x < slotWidth -> onAction(left)
                event.x > width - slotWidth -> onAction(right)
            }
        }
        return true
    }
}
