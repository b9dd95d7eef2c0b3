/*
 * Lays out a draggable keyboard box inside a full-window view group. The box holds a header strip
 * above the keyboard content, is exactly widthFraction of the window wide, and sits at positionX
 * and positionY, which are fractions of the free horizontal and vertical space. Dragging the
 * header rewrites those two fractions and requests layout, and the new position goes to the
 * Listener only on release. touchableRect reports the box bounds in window coordinates, so the
 * caller can route touches outside the box to the app below.
 */
package app.belvovia.inputmethod.service

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout

import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.theme.Palette

/**
 * 横屏游戏键盘的虚框——窗口还是全宽，键盘盒只占窗口的 [widthFraction]，落在 [positionX]×[positionY] 那一点。
 */
class GameFrame(
    context: Context,
    palette: Palette,
    content: View,
    private val widthFraction: Float,
    transparency: Int,
    var positionX: Float,
    var positionY: Float,
    private val listener: Listener,
) : ViewGroup(context) {
    interface Listener {
        /** 拖动松手或取消时报上新位置。 */
        fun onGameMoved(x: Float, y: Float)
        fun onGameTransparency()
        fun onGameNormalKeyboard()
        fun onGameHide()
    }

    private val density = resources.displayMetrics.density
    private val header = Header(context, palette)
    private val box = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(palette.board)
            cornerRadius = RADIUS_DP * density
        }
        // 按圆角裁剪，子视图不越过圆角。
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, view.height, RADIUS_DP * density)
        }
        clipToOutline = true
        // The elevation gives the box a shadow cast along the rounded outline.
        elevation = 8 * density
        addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(HEADER_DP)))
        addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * The box must already be built here, because setTransparency writes to its alpha.
     */
    init {
        addView(box)
        setTransparency(transparency)
    }

    /**
     * Percent maps linearly to alpha: 0 gives 1.0 (opaque) and 60 gives 0.4.
     */
    fun setTransparency(percent: Int) {
        box.alpha = 1f - percent / 100f
    }

    /** 盒子占的区域（窗口坐标）——供键盘窗口自报可点区域，region 之外的事件漏给底下。 */
    fun touchableRect(out: Rect) {
        // origin is this frame's top-left corner in the window, and box.left and the other edges
        // are relative to the frame, so their sums give window coordinates.
        getLocationInWindow(origin)
        out.set(
            origin[0] + box.left,
            origin[1] + box.top,
            origin[0] + box.right,
            origin[1] + box.bottom,
        )
    }

    private val origin = IntArray(2)

    /**
     * The frame takes the full size it is offered, and only the box is constrained. At a width of
     * 2400 px and a fraction of 0.45, the box is measured at exactly 1080 px, and its height is
     * capped at the frame height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        box.measure(
            MeasureSpec.makeMeasureSpec((width * widthFraction).toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST),
        )
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Taking the earlier example, the free width is 2400 − 1080 = 1320, so positionX 0.5 puts
        // the left edge at 660. Here 0 means flush left and 1 means flush right.
        val left = ((width - box.measuredWidth).coerceAtLeast(0) * positionX).toInt()
        // positionY 1 puts the box's bottom BOTTOM_GUARD_DP above the frame's bottom edge, because
        // freeHeight already subtracts that margin.
        val top = (freeHeight(box.measuredHeight) * positionY).toInt()
        box.layout(left, top, left + box.measuredWidth, top + box.measuredHeight)
    }

    private fun dp(value: Float) = (value * density).toInt()
    /**
     * This is clamped at 0, so a box taller than the available space is pinned to the top.
     */
    private fun freeHeight(boxHeight: Int) =
        (height - dp(BOTTOM_GUARD_DP) - boxHeight).coerceAtLeast(0)

    /**
     * 顶条——中间一条圆角横条，按着拖动挪位置；左边透明度与普通键盘两个键，右边收起键。
     */
    private inner class Header(context: Context, palette: Palette) : FrameLayout(context) {
        // This paint is shared by every header button. The transparency button changes its style
        // and stroke width while drawing.
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = palette.text }
        private val grip = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = palette.faint }

        init {
            // A FrameLayout skips onDraw by default, so drawing must be enabled for the grip bar
            // to appear.
            setWillNotDraw(false)
            addView(
                LinearLayout(context).apply {
                    // A null icon selects the hand-drawn transparency glyph in button's onDraw.
                    addView(button(null) { listener.onGameTransparency() })
                    addView(button(PanelIcons.Icon.KEYBOARD) { listener.onGameNormalKeyboard() })
                },
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START),
            )
            addView(
                button(PanelIcons.Icon.HIDE) { listener.onGameHide() },
                LayoutParams(dp(BUTTON_DP), LayoutParams.MATCH_PARENT, Gravity.END),
            )
        }

        // Builds a fixed-width button that draws its icon centred and forwards clicks to onClick.
        // The hide button's layout params are replaced by the FrameLayout params passed to
        // addView.
        private fun button(icon: PanelIcons.Icon?, onClick: () -> Unit) =
            object : View(context) {
                override fun onDraw(canvas: Canvas) {
                    val cx = width / 2f
                    val cy = height / 2f
                    if (icon != null) {
                        PanelIcons.draw(canvas, icon, cx, cy, ICON_DP * density, paint)
                        return
                    }
                    // 透明度键：圆圈加实心的右半边。
                    val radius = 6.5f * density
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 1.6f * density
                    canvas.drawCircle(cx, cy, radius, paint)
                    paint.style = Paint.Style.FILL
                    // The arc starts at −90° (the top) and sweeps 180° clockwise. With useCenter
                    // set, it fills the right half of the circle.
                    canvas.drawArc(
                        cx - radius, cy - radius, cx + radius, cy + radius, -90f, 180f, true, paint,
                    )
                }
            }.apply {
                layoutParams = LinearLayout.LayoutParams(dp(BUTTON_DP), LayoutParams.MATCH_PARENT)
                setOnClickListener { onClick() }
            }

        // The grip is a 44 × 4 dp pill centred in the header, with a corner radius of half its
        // height.
        override fun onDraw(canvas: Canvas) {
            val w = GRIP_WIDTH_DP * density
            val h = 4f * density
            canvas.drawRoundRect(
                (width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f,
                h / 2f, h / 2f, grip,
            )
        }

        // These store the finger's raw screen position and the box position at ACTION_DOWN. Each
        // move is computed from them, so rounding errors do not accumulate.
        private var downX = 0f
        private var downY = 0f
        private var fromX = 0f
        private var fromY = 0f

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Travel is the number of pixels the box can move. It is clamped to at least 1, so a
            // box filling the whole width or height cannot cause division by zero.
            val travelX = (this@GameFrame.width - box.width).coerceAtLeast(1)
            val travelY = freeHeight(box.height).coerceAtLeast(1)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because the header moves along with the box,
                    // which would shift any local coordinates.
                    downX = event.rawX; downY = event.rawY
                    fromX = positionX; fromY = positionY
                }
                MotionEvent.ACTION_MOVE -> {
                    // Example: with fromX 0.5, a travel of 1320 and a finger moved 132 px right,
                    // positionX becomes 0.6. Results are clamped to the 0–1 range.
                    positionX = (fromX + (event.rawX - downX) / travelX).coerceIn(0f, 1f)
                    positionY = (fromY + (event.rawY - downY) / travelY).coerceIn(0f, 1f)
                    this@GameFrame.requestLayout()
                }
                // The position is reported only when the drag ends or is cancelled, not on every
                // move.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    listener.onGameMoved(positionX, positionY)
            }
            // Consuming ACTION_DOWN is what makes the following move and up events arrive here.
            return true
        }
    }

    private companion object {
        const val RADIUS_DP = 14f
        const val HEADER_DP = 28f
        const val BUTTON_DP = 34f
        const val ICON_DP = 18f
        const val GRIP_WIDTH_DP = 44f

        /** 底留余量——别把盒子贴到屏幕底边。 */
        const val BOTTOM_GUARD_DP = 32f
    }
}
