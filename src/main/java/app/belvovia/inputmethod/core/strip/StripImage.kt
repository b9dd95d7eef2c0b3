package app.belvovia.inputmethod.core.strip

import android.graphics.Bitmap
import android.graphics.RectF
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * What the engine painted plus where everything in it sits: the hit map
 * that turns a touch back into a candidate, and the preedit's caret stops.
 *
 * @property preeditEdges x positions of the preedit's caret stops; empty
 *  when there are none.
 * @property background the background colour the engine painted.
 */
class StripImage(
  val bitmap: Bitmap,
  /** Top of the candidate row within the image. */
  val candidatesTop: Int,
  val background: Int,
  val hits: List<StripHit>,
  val emoji: Set<Int>,
  val preeditEdges: List<Float>,
  /** The vertical band of the preedit within the image. */
  val preeditTop: Float,
  val preeditBottom: Float,
) {
  /** The caret stop nearest a tap above the candidates, or -1 if there is none. */
  fun caretAt(x: Float, y: Float): Int =
    if (preeditEdges.isEmpty() || y >= maxOf(preeditBottom, candidatesTop.toFloat())) -1
    else caretNear(x)

  /** The caret stop nearest [x], or -1 if there is none. */
  fun caretNear(x: Float): Int =
    if (preeditEdges.isEmpty()) -1
    else preeditEdges.indices.minBy { abs(preeditEdges[it] - x) }

  /** The candidate whose word spans [x] (image pixels), else -1. */
  fun candidateAt(x: Float): Int =
    hits.firstOrNull { it.sense == null && x >= it.rect.left && x < it.rect.right }?.candidate ?: -1

  /**
   * The rectangle a candidate's word owns: its own hit, stretched down to
   * the top of its senses' rows when it has any.
   */
  fun wordRect(index: Int): RectF? {
    val word = hits.firstOrNull { it.candidate == index && it.sense == null } ?: return null
    // The word's area reaches down to its highest sense row. Example: word top 0 and bottom 20,
    // senses at top 24 and 48, gives a bottom of 24. With no senses it keeps its own bottom of 20.
    val bottom = hits.filter { it.candidate == index && it.sense != null }.minOfOrNull { it.rect.top }
      ?: word.rect.bottom
    return RectF(word.rect.left, word.rect.top, word.rect.right, bottom)
  }

  companion object {
    /**
     * Unpack the engine's metadata for [bitmap].
     *
     * sense is null when the key is absent or JSON null.
     */
    fun parse(meta: JSONObject, bitmap: Bitmap): StripImage {
      val hits = meta.getJSONArray("hits")
      val emoji = meta.getJSONArray("emoji")
      // Absent edges give an empty list, so caretAt and caretNear return -1.
      val edges = meta.optJSONArray("preedit_edges") ?: JSONArray()
      // Background is read as a Long, then narrowed to its low 32 bits. Example: 4294967295
      // (0xFFFFFFFF) becomes -1, Android's signed colour int. An absent preedit_top or
      // preedit_bottom becomes NaN.
      return StripImage(
        bitmap,
        meta.getInt("candidates_top"),
        meta.getLong("background").toInt(),
        List(hits.length()) { i ->
          val hit = hits.getJSONObject(i)
          // The engine gives origin and size. Example: x 10 and width 30 make a RectF from left 10
          // to right 40.
          val x = hit.getDouble("x").toFloat()
          val y = hit.getDouble("y").toFloat()
          StripHit(
            hit.getInt("candidate"),
            if (hit.isNull("sense")) null else hit.getInt("sense"),
            RectF(x, y, x + hit.getDouble("width").toFloat(), y + hit.getDouble("height").toFloat()),
          )
        },
        List(emoji.length()) { emoji.getInt(it) }.toSet(),
        List(edges.length()) { edges.getDouble(it).toFloat() },
        meta.optDouble("preedit_top").toFloat(),
        meta.optDouble("preedit_bottom").toFloat(),
      )
    }
  }
}
