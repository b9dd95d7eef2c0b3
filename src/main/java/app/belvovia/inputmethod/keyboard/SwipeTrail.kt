/*
 * Records one pointer's path for swipe typing and decides when a press becomes a swipe. begin
 * starts a trail, and add appends points and reports the single moment the distance from the first
 * point reaches 0.6 key widths. draw paints the path only while swiping. toJson serialises the
 * points with every letter key's centre and size, and clear ends the trail.
 */
package app.belvovia.inputmethod.keyboard

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import app.belvovia.inputmethod.keyboard.layout.Key
import app.belvovia.inputmethod.keyboard.layout.KeySlot
import app.belvovia.inputmethod.theme.Palette

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.hypot

/** 滑行输入的轨迹跟踪：记录触点轨迹，位移超过阈值后进入滑行。 */
class SwipeTrail(palette: Palette, density: Float) {

    private val xs = ArrayList<Float>()
    private val ys = ArrayList<Float>()
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = STROKE_DP * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        // Keeps the brand colour's RGB and replaces its alpha with 0xB0, so the stroke is
        // translucent.
        color = (ALPHA shl 24) or (palette.brand and 0xFFFFFF)
    }

    private var threshold = 0f

    var pointer = -1
        private set
    var swiping = false
        private set

    fun begin(pointer: Int, x: Float, y: Float, keyWidth: Float) {
        clear()
        this.pointer = pointer
        // With 100 px keys, swiping starts after 60 px of travel.
        threshold = keyWidth * START_KEYS
        add(x, y)
    }

    /** @return true 当本点首次越过阈值进入滑行。 */
    fun add(x: Float, y: Float): Boolean {
        // Points that arrive before begin or after clear are dropped.
        if (pointer < 0) return false
        xs.add(x)
        ys.add(y)
        if (xs.size == 1) path.moveTo(x, y) else path.lineTo(x, y)
        // Distance is measured from the first point rather than the previous one, so slow drags
        // still add up. The true result comes once per trail.
        if (!swiping && hypot(x - xs[0], y - ys[0]) >= threshold) {
            swiping = true
            return true
        }
        return false
    }

    fun clear() {
        pointer = -1
        swiping = false
        xs.clear()
        ys.clear()
        path.reset()
    }

    fun draw(canvas: Canvas) {
        if (swiping) canvas.drawPath(path, paint)
    }

    /** 序列化为 JSON：轨迹点列 + 各字母键的中心与尺寸。 */
    fun toJson(slots: List<KeySlot>): String {
        val points = JSONArray()
        for (index in xs.indices) points.put(JSONObject().put("x", xs[index].toDouble()).put("y", ys[index].toDouble()))
        val keys = JSONArray()
        for (slot in slots) {
            // Only letter keys are written; other keys are skipped.
            val letter = (slot.key as? Key.Letter)?.char ?: continue
            keys.put(
                JSONObject().put("letter", letter.toString())
                    .put("x", slot.bounds.centerX().toDouble())
                    .put("y", slot.bounds.centerY().toDouble())
                    .put("width", slot.bounds.width().toDouble())
                    .put("height", slot.bounds.height().toDouble()),
            )
        }
        return JSONObject().put("points", points).put("keys", keys).toString()
    }

    private companion object {
        const val START_KEYS = 0.6f
        const val STROKE_DP = 5f
        const val ALPHA = 0xB0
    }
}
