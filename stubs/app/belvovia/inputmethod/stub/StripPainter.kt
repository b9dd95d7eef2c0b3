package app.belvovia.inputmethod.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/**
 * Stand-in for the core's strip renderer: draws the preedit band and the candidates with an
 * Android Canvas in the theme's colours, and reports where each candidate and caret stop sits.
 */
object StripPainter {

    class Image(val bitmap: Bitmap, val meta: JSONObject)

    private const val BAR_DP = 62f
    private const val BAND_DP = 22f
    private const val PAD_DP = 12f
    private const val GAP_DP = 10f
    private const val PREEDIT_SP = 14f
    private const val WORD_SP = 20f
    private const val SENSE_SP = 11f

    fun paint(session: Session, colours: Map<String, Int>, highlighted: Int, scale: Float, visibleWidth: Int): Image {
        val keys = session.remainderDisplay()
        val candidates = session.candidates.map { Session.Cand(it.text, it.end, session.sensesOf(it), cloud = it.cloud) }
        return paint(colours, session.preedit().removeSuffix(keys), keys, session.caretStops(), candidates,
            highlighted, scale, session.textScale, visibleWidth)
    }

    /**
     * [held] is the converted part of the preedit and [keys] the rest; [stops] are caret stops as
     * offsets into [keys].
     */
    fun paint(
        colours: Map<String, Int>, held: String, keys: String, stops: List<Int>, candidates: List<Session.Cand>,
        highlighted: Int, scale: Float, textScale: Float, visibleWidth: Int,
    ): Image {
        val ts = max(1f, textScale)
        val height = (BAR_DP * scale * ts).toInt()
        val composing = held.isNotEmpty() || keys.isNotEmpty()
        val top = if (composing) (BAND_DP * scale * ts).toInt() else 0
        val pad = PAD_DP * scale
        val gap = GAP_DP * scale
        val word = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = WORD_SP * scale * textScale }
        val sense = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = SENSE_SP * scale * textScale; color = colours.getValue("gloss") }
        val preedit = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = PREEDIT_SP * scale * textScale; color = colours.getValue("text") }

        // Lay the candidates out first: the image is as wide as they need.
        val widths = candidates.map { c ->
            max(word.measureText(c.text), c.senses.firstOrNull()?.let(sense::measureText) ?: 0f) + 2 * gap
        }
        val width = max(visibleWidth.toFloat(), pad + widths.sum() + pad).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(colours.getValue("board"))

        val meta = JSONObject().put("width", width).put("height", height).put("candidates_top", top)
            .put("background", colours.getValue("board").toLong() and 0xFFFFFFFFL)
        if (composing) {
            val baseline = top / 2f - (preedit.descent() + preedit.ascent()) / 2f
            canvas.drawText(held + keys, pad, baseline, preedit)
            val start = pad + preedit.measureText(held)
            meta.put("preedit_edges", JSONArray(stops.map { (start + preedit.measureText(keys, 0, it)).toDouble() }))
                .put("preedit_top", 0.0).put("preedit_bottom", top.toDouble())
        }

        val hits = JSONArray()
        val emoji = JSONArray()
        val rowHeight = height - top
        var x = pad
        candidates.forEachIndexed { i, c ->
            val w = widths[i]
            val gloss = c.senses.firstOrNull()
            val wordHeight = if (gloss != null) rowHeight * 0.68f else rowHeight.toFloat()
            hits.put(hit(i, null, x, top.toFloat(), w, wordHeight))
            if (isEmoji(c.text)) emoji.put(i)
            else {
                word.color = colours.getValue(if (i == highlighted || c.cloud) if (c.cloud) "cloud" else "brand" else "text")
                word.isFakeBoldText = i == highlighted
                canvas.drawText(c.text, x + gap, top + wordHeight / 2f - (word.descent() + word.ascent()) / 2f, word)
            }
            if (gloss != null) {
                val senseTop = top + wordHeight
                hits.put(hit(i, 0, x, senseTop, w, rowHeight - wordHeight))
                canvas.drawText(gloss, x + gap, senseTop + (rowHeight - wordHeight) / 2f - (sense.descent() + sense.ascent()) / 2f, sense)
            }
            x += w
        }
        meta.put("hits", hits).put("emoji", emoji)
        return Image(bitmap, meta)
    }

    private fun hit(candidate: Int, sense: Int?, x: Float, y: Float, w: Float, h: Float) = JSONObject()
        .put("candidate", candidate).put("sense", sense ?: JSONObject.NULL)
        .put("x", x.toDouble()).put("y", y.toDouble()).put("width", w.toDouble()).put("height", h.toDouble())

    private fun isEmoji(text: String): Boolean = text.codePoints().anyMatch { it >= 0x1F000 || it in 0x2600..0x27BF }
}
