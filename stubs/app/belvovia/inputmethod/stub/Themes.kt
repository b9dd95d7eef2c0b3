package app.belvovia.inputmethod.stub

import android.graphics.Bitmap
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the core's built-in themes: their names, the keyboard palette of each in light and
 * dark, and the candidate-bar preview drawn in a theme.
 */
object Themes {
    const val DEFAULT = "belvovia"

    /** A theme's colours: board, key, function key, pressed, brand, on brand, shadow, text, gloss, faint, fresh, cloud. */
    private class Theme(val id: String, val name: String, val light: LongArray, val dark: LongArray)

    private val THEMES = listOf(
        Theme(DEFAULT, "青翠",
            longArrayOf(0xFFE9EEEB, 0xFFFFFFFF, 0xFFD3DBD6, 0xFFC5D9CC, 0xFF1F7A4A, 0xFFFFFFFF, 0xFFB8C2BC, 0xFF1C1C1E, 0xFF6B7570, 0xFFD6DDD9, 0xFFC77700, 0xFF2F6FD6),
            longArrayOf(0xFF161618, 0xFF2C2C2E, 0xFF1F1F21, 0xFF2F4A3A, 0xFF3FBF7A, 0xFF0B2616, 0xFF000000, 0xFFF2F2F7, 0xFF9A9AA0, 0xFF3A3A3C, 0xFFFFB340, 0xFF6FA3FF)),
        Theme("mist", "雾蓝",
            longArrayOf(0xFFE6EBF2, 0xFFFFFFFF, 0xFFCCD5E3, 0xFFBFD0EA, 0xFF3A6EA5, 0xFFFFFFFF, 0xFFB3BDCC, 0xFF1A2230, 0xFF5E6B80, 0xFFD0D8E4, 0xFFC77700, 0xFF2F6FD6),
            longArrayOf(0xFF11161F, 0xFF232B38, 0xFF1A212C, 0xFF2E4260, 0xFF6E9FD8, 0xFF0C1A2C, 0xFF000000, 0xFFE8EEF7, 0xFF8E9BB0, 0xFF323C4C, 0xFFFFB340, 0xFF8FB8FF)),
        Theme("peach", "杏红",
            longArrayOf(0xFFF5ECE8, 0xFFFFFFFF, 0xFFE8D5CD, 0xFFF0CFC2, 0xFFC8553D, 0xFFFFFFFF, 0xFFD2BFB7, 0xFF2A1A16, 0xFF7D665E, 0xFFE6D8D2, 0xFF8A6D00, 0xFF2F6FD6),
            longArrayOf(0xFF1C1513, 0xFF332724, 0xFF261D1B, 0xFF553229, 0xFFE88A72, 0xFF2C0F08, 0xFF000000, 0xFFF7ECE8, 0xFFAD968F, 0xFF42332F, 0xFFFFC94D, 0xFF8FB8FF)),
        Theme("ink", "墨白",
            longArrayOf(0xFFEFEFEF, 0xFFFFFFFF, 0xFFD9D9D9, 0xFFCFCFCF, 0xFF333333, 0xFFFFFFFF, 0xFFBDBDBD, 0xFF111111, 0xFF6E6E6E, 0xFFDDDDDD, 0xFFB06000, 0xFF2F6FD6),
            longArrayOf(0xFF0E0E0E, 0xFF262626, 0xFF1B1B1B, 0xFF3A3A3A, 0xFFE0E0E0, 0xFF111111, 0xFF000000, 0xFFF0F0F0, 0xFF9E9E9E, 0xFF333333, 0xFFFFB340, 0xFF8FB8FF)),
    )

    private val NAMES = listOf("board", "key", "function_key", "pressed", "brand", "on_brand", "shadow", "text", "gloss", "faint", "fresh", "cloud")

    private fun theme(id: String) = THEMES.firstOrNull { it.id == id } ?: THEMES.first()

    fun list(): String = JSONArray(THEMES.map { JSONObject().put("id", it.id).put("name", it.name) }).toString()

    /** The palette as colours by name; an unknown theme gets the default one. */
    fun colours(id: String, dark: Boolean): Map<String, Int> {
        val colours = theme(id).let { if (dark) it.dark else it.light }
        return NAMES.indices.associate { NAMES[it] to colours[it].toInt() }
    }

    fun palette(id: String, dark: Boolean): String {
        val json = JSONObject().put("dark", dark).put("key_radius", 7.5).put("radius", 13.0)
        colours(id, dark).forEach { (name, colour) -> json.put(name, colour.toLong() and 0xFFFFFFFFL) }
        return json.toString()
    }

    /** The candidate bar in [id], as an 8-byte big-endian size and then the RGBA pixels. */
    fun preview(id: String, dark: Boolean, scale: Float, textScale: Float): ByteArray {
        val sample = listOf(Session.Cand("你好", 5, listOf("hello")), Session.Cand("你", 2), Session.Cand("泥", 2))
        val width = (PREVIEW_DP * scale).toInt()
        val image = StripPainter.paint(colours(id, dark), "", "ni'hao", listOf(0, 2, 6), sample, 0, scale, textScale, width)
        return bytes(image.bitmap)
    }

    fun bytes(bitmap: Bitmap): ByteArray {
        val buffer = ByteBuffer.allocate(8 + bitmap.byteCount)
        buffer.putInt(bitmap.width).putInt(bitmap.height)
        bitmap.copyPixelsToBuffer(buffer)
        return buffer.array()
    }

    private const val PREVIEW_DP = 380f
}
