/*
 * Draws a glowing band along all four screen edges while a sync runs. The band is tinted by the
 * measured transfer speed, then fades out in a success or failure color. Callers drive it through
 * start, speed and finish, and onDraw runs the phase machine IDLE → FLOWING → CLOSING → IDLE.
 * Every drawn frame schedules the next one until the view returns to IDLE. All timing uses
 * uptimeMillis: startedAt anchors the minimum flow time and the wave, heardAt detects stalls, and
 * closingAt paces the close. Colors are blended a step per frame with ArgbEvaluator toward target
 * while flowing, or toward result while closing.
 */
package app.belvovia.inputmethod.clipboard.sync

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import kotlin.math.cos

/**
 * 屏幕四边霓虹光效：同步流动时沿四边发光，颜色随测速变化，结束时收束成绿（成功）
 * 或红（失败）。不可点击、不可聚焦，对无障碍服务不可见。
 */
class NeonEdgeView(context: Context) : View(context) {
    private enum class Phase { IDLE, FLOWING, CLOSING }

    // 系统动画时长缩放为 0 时不做流动动画。
    private val animated: Boolean
        get() = Settings.Global.getFloat(
                context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f

    private var phase = Phase.IDLE
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val evaluator = ArgbEvaluator()
    private var color = BLUE
    private var result = GREEN
    private var startedAt = 0L
    /**
     * Last time start or speed was called; onDraw treats more than STALL_LIMIT_MS since then as a
     * failure.
     */
    private var heardAt = 0L
    private var closingAt = 0L
    /**
     * Result color waiting for MIN_FLOW_MS to pass before closing starts; null while no result has
     * arrived.
     */
    private var pendingResult: Int? = null
    /**
     * Band thickness of 14dp, converted to pixels.
     */
    private val thickness = 14 * resources.displayMetrics.density

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun start() {
        heardAt = SystemClock.uptimeMillis()
        if (phase == Phase.FLOWING) return // 流动中：只续命，不重起、不重置起点
        phase = Phase.FLOWING // 只在 idle / 收束中起流动；收束中再起则打断收束
        startedAt = heardAt
        color = BLUE
        // Resetting target makes a new flow start in blue rather than the previous run's speed
        // tier.
        target = color
        // pendingResult is not cleared when closing begins, so without this a flow restarted
        // mid-close would close again as soon as MIN_FLOW_MS passed.
        pendingResult = null
        postInvalidateOnAnimation()
    }

    /**
     * Color the flowing band eases toward; only speed changes it after start.
     */
    private var target = BLUE

    /** 实测 payload 流速：按速度档取目标色——低速 蓝 → 中速 青 → 高速 紫。 */
    fun speed(bytesPerSecond: Long) {
        heardAt = SystemClock.uptimeMillis()
        // A zero or negative rate still refreshes heardAt, so it keeps the stall timer from
        // firing, but leaves the target color as it is.
        if (bytesPerSecond <= 0) return
        // Example: 5 MiB/s (5,242,880) is at least SLOW_BYTES (1,048,576) but below FAST_BYTES
        // (10,485,760), so the target is CYAN.
        target = when {
            bytesPerSecond >= FAST_BYTES -> VIOLET
            bytesPerSecond >= SLOW_BYTES -> CYAN
            else -> BLUE
        }
    }

    // 空闲时就收到结果：先起一次流动，并把起点前移以补足最短流动时长，保证可见。
    fun finish(success: Boolean) {
        val value = if (success) GREEN else RED
        if (phase == Phase.IDLE) {
            start()
            // With startedAt pushed back by MIN_FLOW_MS, the next frame already meets the minimum
            // and begins closing at once.
            startedAt = SystemClock.uptimeMillis() - MIN_FLOW_MS
        }
        // In CLOSING this is only stored; the running close keeps the color it started with.
        pendingResult = value
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        if (phase == Phase.IDLE) return
        val now = SystemClock.uptimeMillis()
        // 期间零 payload 过久 → 当作失败收束。
        if (phase == Phase.FLOWING && pendingResult == null &&
                now - heardAt > STALL_LIMIT_MS) pendingResult = RED
        // The local copy lets the null check smart-cast for the assignment below.
        val held = pendingResult
        // Example: a result arriving 200ms after start waits until 600ms before the close begins.
        if (phase == Phase.FLOWING && held != null &&
                now - startedAt >= MIN_FLOW_MS) {
            phase = Phase.CLOSING // 已有结果且流过最短时长 → 收束起手
            closingAt = now
            result = held
        }
        val alphaScale: Float
        when (phase) {
            Phase.CLOSING -> {
                // Fraction of CLOSE_MS elapsed, e.g. 275ms into the close gives 0.5.
                val r = (now - closingAt) / CLOSE_MS
                if (r >= 1f) {
                    phase = Phase.IDLE // 收束完毕回到待机
                    return
                }
                // 先转色、后淡出：颜色在前 1/3 转成成败色，后半段透明度渐退。
                color = evaluator.evaluate((r * 3f).coerceAtMost(1f), color, result) as Int
                // Example: r=0.75 gives c=0.5 and alpha 0.75; up to r=0.5 alpha stays 1, and it
                // nears 0 as r reaches 1.
                val c = ((r - 0.5f).coerceAtLeast(0f) * 2f)
                alphaScale = 1f - c * c
            }
            else -> {
                // 色随测速缓动过渡，不在档线硬跳；起手 200ms 线性热身透明度。
                color = evaluator.evaluate(0.12f, color, target) as Int
                // Example: 100ms after start the band is drawn at half alpha.
                alphaScale = ((now - startedAt) / 200f).coerceAtMost(1f)
            }
        }
        // With animation scale 0, time stays 0, so the wave pattern is drawn but does not move.
        val time = if (animated) (now - startedAt) / 1000f else 0f
        drawEdges(canvas, alphaScale, time)
        // Keeps frames coming while not IDLE; the return at the end of the close is what stops the
        // loop.
        postInvalidateOnAnimation()
    }

    /**
     * Each edge is cut into count pieces, and each piece takes its brightness from wave at its
     * clockwise perimeter position. Because position is continuous around the corners, the peaks
     * travel round the screen. Example: 1080×2400 gives 3480/24 = 145 pieces per edge. Horizontal
     * and vertical edges share count, so on a tall screen the vertical pieces are longer.
     */
    private fun drawEdges(canvas: Canvas, alphaScale: Float, time: Float) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Perimeter, used to turn each piece's distance along the edges into a 0..1 position.
        val length = 2f * (w + h)
        val count = ((w + h) / SEGMENT_PX).toInt().coerceAtLeast(8)
        for (i in 0 until count) {
            val x0 = w * i / count
            val y0 = i * h / count
            val x1 = w * (i + 1) / count
            val y1 = (i + 1) * h / count

            // 上边：左→右（沿顺时针周向）
            segment(canvas, x0, 0f, x1, thickness, 0f, 0f, 0f, thickness,
                    wave(x0 / length, time), alphaScale)

            // 下边：右→左
            segment(canvas, x0, h - thickness, x1, h, 0f, h, 0f, h - thickness,
                    wave((w + h + w - x0) / length, time), alphaScale)

            // 左边：下→上
            segment(canvas, 0f, y0, thickness, y1, 0f, 0f, thickness, 0f,
                    wave((2f * w + h + h - y0) / length, time), alphaScale)

            // 右边：上→下
            segment(canvas, w - thickness, y0, w, y1, w, 0f, w - thickness, 0f,
                    wave((w + y0) / length, time), alphaScale)
        }
    }

    /**
     * Brightness ranges 0.24–1.0; three cosine cycles fit the perimeter, and peaks move forward by
     * 0.7/3 of the perimeter per second.
     */
    private fun wave(position: Float, time: Float): Float {
        // 3 个亮度波峰沿周向行走，时间推进由绘制帧驱动。
        val phase = position * 3f - time * 0.7f
        return 0.62f + 0.38f * cos(2f * Math.PI.toFloat() * phase)
    }

    private fun segment(
            canvas: Canvas,
            left: Float,
            top: Float,
            right: Float,
            bottom: Float,
            startX: Float,
            startY: Float,
            endX: Float,
            endY: Float,
            wave: Float,
            alphaScale: Float,
    ) {
        // Example: wave 0.62 at full alphaScale gives alpha 158.
        val alpha = (255f * wave * alphaScale).toInt().coerceIn(0, 255)
        // The gradient runs from this color at the outer screen edge to fully transparent at
        // thickness inward.
        val base = (color and 0x00FFFFFF) or (alpha shl 24)
        val clear = color and 0x00FFFFFF
        // A new LinearGradient is built for every piece on every frame.
        paint.shader = LinearGradient(
                startX, startY, endX, endY,
                base, clear, Shader.TileMode.CLAMP)
        canvas.drawRect(left, top, right, bottom, paint)
    }

    private companion object {
        // 速度档颜色：低速蓝、中速青、高速紫。
        val BLUE = Color.rgb(0x40, 0x8C, 0xFF)
        val CYAN = Color.rgb(0x28, 0xDC, 0xEB)
        val VIOLET = Color.rgb(0xAF, 0x5F, 0xFF)

        // 成败色恒定：绿=成功、红=失败，不随档走。
        val GREEN = Color.rgb(0x37, 0xE1, 0x78)
        val RED = Color.rgb(0xFF, 0x46, 0x46)

        /**
         * 10 MiB/s is 10,485,760 bytes per second.
         */
        const val FAST_BYTES = 10L shl 20 // ≥ 10 MiB/s：紫
        const val SLOW_BYTES = 1L shl 20 // ≥ 1 MiB/s：青

        const val SEGMENT_PX = 24f // 每段光带的大致长度
        const val CLOSE_MS = 550f // 成败色收束时长
        const val MIN_FLOW_MS = 600L // 哪怕瞬间成败，也至少流够一瞬
        // 期间零 payload 过久 → 当作失败收束。
        const val STALL_LIMIT_MS = 20000L
    }
}
