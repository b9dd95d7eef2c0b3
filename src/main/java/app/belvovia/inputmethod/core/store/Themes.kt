/*
 * Supplies the built-in skins: a lazily loaded list of theme ids and names from the native core,
 * and preview bitmaps built from the core's raw bytes and memoized in a map keyed by every render
 * parameter.
 */
package app.belvovia.inputmethod.core.store

import android.graphics.Bitmap
import app.belvovia.inputmethod.core.Native
import java.nio.ByteBuffer
import org.json.JSONArray

/// 内建皮肤的数据源:core 给出的主题清单 + 渲染好的预览图。
object Themes {
    /** core 给出的主题列表; core 调用失败时为空。 */
    val choices: List<ThemeChoice> by lazy {
        // lazy runs this once, so a failed native call leaves the list empty for the rest of the
        // process.
        val raw = runCatching { Native.themes() }.getOrNull() ?: return@lazy emptyList()
        val a = JSONArray(raw)
        List(a.length()) { i ->
            a.getJSONObject(i).let { ThemeChoice(it.getString("id"), it.getString("name")) }
        }
    }

    /** 未知 id 退回第一个主题的名字, 没有主题时为空串。 */
    fun name(id: String): String = (choices.firstOrNull { it.id == id } ?: choices.firstOrNull())?.name.orEmpty()

    // 按 (id, 模式, 比例, 文字比例) 缓存。
    private val previews = HashMap<String, Bitmap?>()

    /**
     * 主题按给定比例渲染后的预览图, null 表示 core 调用失败或尺寸无效。
     * Native.themePreview 返回的字节: 前 8 字节是宽、高(大端 int), 其后是像素数据。
     */
    fun preview(id: String, dark: Boolean, scale: Float, textScale: Float): Bitmap? {
        val key = "$id/$dark/$scale/$textScale"
        // A stored null reads the same as a miss, so failed renders are retried rather than served
        // from the cache.
        previews[key]?.let { return it }
        val raw = runCatching { Native.themePreview(id, dark, scale, textScale) }.getOrNull()
        val bitmap = raw?.let {
            // ByteBuffer reads big-endian by default; a header 00 00 00 02 00 00 00 03 gives a 2
            // by 3 ARGB_8888 bitmap that needs 24 pixel bytes after the header.
            val header = ByteBuffer.wrap(it, 0, 8)
            val width = header.int
            val height = header.int
            if (width <= 0 || height <= 0) null
            else Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                copyPixelsFromBuffer(ByteBuffer.wrap(it, 8, it.size - 8))
            }
        }
        previews[key] = bitmap
        return bitmap
    }
}
