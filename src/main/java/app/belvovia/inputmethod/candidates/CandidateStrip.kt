/*
 * Holds the composing text and candidates, and draws a pre-rendered StripImage into a horizontally
 * scrolled bar, adding emoji glyphs and contact marks on top. show() and paint() are set
 * separately; the overlays look up candidates by the image's word indices, so the image must
 * belong to the same candidate list. Hit queries are passed to the image and return -1 when there
 * is none.
 */
package app.belvovia.inputmethod.candidates

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import app.belvovia.inputmethod.core.frame.Candidate
import app.belvovia.inputmethod.core.strip.StripImage
import app.belvovia.inputmethod.panel.base.PanelIcons

/**
 * 候选条：持有组词与候选，绘制时贴上经 [paint] 传入的渲染底图，再补画 emoji 和联系人标记。
 */
class CandidateStrip(
    private val density: Float,
    private val barHeight: Float,
    /** 字号缩放，用于 emoji 字号。 */
    textScale: Float,
    /** 联系人标记的颜色。 */
    markColor: Int,
) {
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = markColor }
    private val emojiPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        // The pixel size is density × 19 × textScale.
        textSize = density * 19f * textScale
        textAlign = Paint.Align.CENTER
    }
    private val fill = Paint()
    private val src = Rect()
    private val dst = Rect()

    private var preedit: String = ""

    /** 当前候选。 */
    var candidates: List<Candidate> = emptyList()
        private set

    /** 没有组词也没有候选。 */
    fun isEmpty(): Boolean = preedit.isEmpty() && candidates.isEmpty()

    /**
     * Does not replace the image; call paint() with an image built for these candidates.
     */
    fun show(preedit: String, candidates: List<Candidate>) {
        this.preedit = preedit
        this.candidates = candidates
    }

    /** 换上新的渲染底图。 */
    fun paint(image: StripImage?) {
        this.image = image
    }

    /** 按坐标求光标位置；没有底图时返回 -1。 */
    fun caretAt(x: Float, y: Float): Int =
        image?.caretAt(x, y) ?: -1

    fun caretNear(x: Float): Int =
        image?.caretNear(x) ?: -1

    /**
     * 画底图，再在对应词框上补画 emoji 和联系人标记。
     */
    fun draw(canvas: Canvas, scrollX: Int, viewWidth: Int) {
        // Without an image nothing is drawn, not even the background.
        val image = image ?: return
        val bitmap = image.bitmap
        // 底图分两段：候选区以上的段固定不随滚动，候选区跟随滚动
        val pinned = image.candidatesTop.coerceIn(0, bitmap.height)
        fill.color = image.background
        // The canvas uses content coordinates, so the visible window spans scrollX to scrollX +
        // viewWidth.
        canvas.drawRect(
            scrollX.toFloat(), 0f, (scrollX + viewWidth).toFloat(),
            barHeight, fill,
        )
        // 没有固定段时，底图在条内垂直居中（底图比条高则不偏移）
        val topGap = if (pinned == 0)
            ((barHeight - bitmap.height) / 2).toInt().coerceAtLeast(0)
        else 0
        // The scrolling band is copied at the same content x it occupies in the bitmap, so
        // scrolling the canvas moves it.
        val end = minOf(scrollX + viewWidth, bitmap.width)
        // Skipped when scrolled past the bitmap's right edge or when the pinned band covers the
        // whole bitmap.
        if (end > scrollX && pinned < bitmap.height) {
            src.set(scrollX, pinned, end, bitmap.height)
            dst.set(src)
            dst.offset(0, topGap)
            canvas.drawBitmap(bitmap, src, dst, null)
        }
        if (pinned > 0) {
            // The pinned band is always taken from the bitmap's left edge and drawn at scrollX, so
            // it stays fixed while scrolling.
            src.set(0, 0, minOf(viewWidth, bitmap.width), pinned)
            dst.set(scrollX, 0, scrollX + src.width(), pinned)
            canvas.drawBitmap(bitmap, src, dst, null)
        }
        // emoji 候选用 TextPaint 在对应词框中心实时绘制
        image.emoji.forEach { emoji ->
            val rect = image.wordRect(emoji) ?: return@forEach
            // Word boxes outside the visible window are skipped.
            if (rect.right < scrollX || rect.left > scrollX + viewWidth) return@forEach
            val text = candidates.getOrNull(emoji)?.text ?: return@forEach
            // ascent is negative, so subtracting half of ascent + descent centres the glyphs
            // vertically on the box.
            val baseline = rect.centerY() + topGap -
                (emojiPaint.ascent() + emojiPaint.descent()) / 2
            canvas.drawText(text, rect.centerX(), baseline, emojiPaint)
        }
        // 联系人候选在词框右上角画一枚小人标
        val markSize = CONTACT_MARK_DP * density
        candidates.forEachIndexed { i, candidate ->
            if (!candidate.contact) return@forEachIndexed
            val rect = image.wordRect(i) ?: return@forEachIndexed
            if (rect.right < scrollX || rect.left > scrollX + viewWidth) return@forEachIndexed
            // The mark is centred just inside the box's top-right corner, shifted by topGap like
            // the bitmap.
            PanelIcons.draw(
                canvas, PanelIcons.Icon.USER,
                rect.right - markSize * 0.75f, rect.top + topGap + markSize * 0.85f,
                markSize, markPaint,
            )
        }
    }

    private var image: StripImage? = null

    /**
     * Returns 0 when there is no image.
     */
    val candidatesTop: Int
        get() = image?.candidatesTop ?: 0

    /** 底图宽度。 */
    val contentWidth: Float
        get() = image?.bitmap?.width?.toFloat() ?: 0f

    /** 底图背景色。 */
    val background: Int
        get() = image?.background ?: 0

    /**
     * Returns -1 when there is no image.
     */
    fun indexAt(contentX: Float): Int =
        image?.candidateAt(contentX) ?: -1

    private companion object {
        /** 联系人标记尺寸 */
        const val CONTACT_MARK_DP = 11f
    }
}
