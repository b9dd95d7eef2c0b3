/*
 * Exposes the core's built-in panel catalog of emoji, symbol and kaomoji sections, plus the
 * per-user frequently-used list, use recording and emoji skin-tone variants. Every call goes
 * through Native and returns JSON text that is parsed here. A failed native call yields an empty
 * result or null rather than an exception. Usage data lives under filesDir/user.
 */
package app.belvovia.inputmethod.core.store

import android.content.Context
import app.belvovia.inputmethod.core.Native
import java.io.File
import org.json.JSONArray

/** 面板目录：内置分组（表情/符号/颜文字）。只读，内容来自共享核心。 */
object Catalog {
    const val EMOJI = "表情"
    const val SYMBOLS = "符号"
    const val KAOMOJI = "颜文字"
    const val COMMON = "常用"

    /** 内置全量目录（表情/符号/颜文字），首次访问时拉取一次；取不到时为空。 */
    val sections: List<CatalogSection> by lazy {
        // Because this is a lazy value, a failed native call stores the empty list for the life of
        // the process and is not retried.
        val json = runCatching { Native.panelCatalog() }.getOrNull() ?: return@lazy emptyList()
        val arr = JSONArray(json)
        // Each array element becomes one section made of its group, its name and its string items,
        // in the core's order.
        List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            val items = o.getJSONArray("items")
            CatalogSection(
                o.getString("group"),
                o.getString("name"),
                List(items.length()) { j -> items.getString(j) },
            )
        }
    }

    /** 一个组的所有分区。 */
    fun group(group: String): List<CatalogSection> =
        sections.filter { it.group == group }

    /** 「常用」条目；取不到或为空时返回 null。 */
    fun common(context: Context, group: String): List<String>? {
        // Only the native call is guarded, so malformed JSON throws to the caller.
        val json = runCatching { Native.panelCommon(userDir(context), group) }.getOrNull()
            ?: return null
        val arr = JSONArray(json)
        // An empty array also maps to null, so callers handle a failed call and an empty list the
        // same way.
        return List(arr.length()) { i -> arr.getString(i) }.ifEmpty { null }
    }

    /** 记录一次使用（某表情/符号/颜文字被用上），供「常用」统计。 */
    fun recordUse(context: Context, item: String) {
        // Failures are dropped silently, and the count simply does not change.
        runCatching { Native.recordPanelUse(userDir(context), item) }
    }

    /**
     * The directory is not created here; ClipboardStore.userDir creates the same path.
     */
    private fun userDir(context: Context): String = File(context.filesDir, "user").path

    /** 某表情的肤色变体；取不到时返回空列表。 */
    fun skinTones(emoji: String): List<String> {
        val json = runCatching { Native.skinTones(emoji) }.getOrNull() ?: return emptyList()
        val arr = JSONArray(json)
        return List(arr.length()) { i -> arr.getString(i) }
    }
}
