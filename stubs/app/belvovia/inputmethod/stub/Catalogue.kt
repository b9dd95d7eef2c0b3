/*
 * Serves a fixed emoji and symbol catalogue as JSON and counts uses per group in panel-usage.json
 * under the user folder, with record and common both holding Files.LOCK. An item in no section,
 * even with skin tones and U+FE0F dropped, is not recorded; common lists at most 24, most used
 * first, latest use breaking ties.
 */
package app.belvovia.inputmethod.stub

import android.icu.lang.UCharacter
import android.icu.lang.UProperty
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the core's emoji and symbol catalogue, its use history in
 * `userDir/panel-usage.json`, and skin tones.
 */
object Catalogue {
    private const val EMOJI = "表情"
    private const val SYMBOLS = "符号"
    private const val USAGE = "panel-usage.json"
    private const val COMMON = 24

    private fun items(text: String) = text.split(' ').filter { it.isNotEmpty() }

    private val SECTIONS = listOf(
        Triple(EMOJI, "常用", items("😀 😂 😊 😍 👍 🙏 ❤️ 🎉 😭 🤔 👏 🔥")),
        Triple(EMOJI, "笑脸", items("😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 🙃 😉 😌 😍 🥰 😘 😋 😛 😜 🤪 😎 🤓 🧐 😏 😒 😞 😔 😟 😕 🙁 😣 😖 😫 😩 🥺 😢 😭 😤 😠 😡 🤯 😳 😱 😨 🤗 🤔 🤫 😴")),
        Triple(EMOJI, "手势", items("👍 👎 👌 ✌️ 🤞 🤟 🤙 👈 👉 👆 👇 ✋ 👋 👏 🙌 🙏 💪 ✊ 👊")),
        Triple(EMOJI, "动物", items("🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🐤 🦆 🦉 🐴 🦄 🐝 🐛 🦋 🐌 🐞 🐢 🐍 🐙 🐟 🐬 🐳")),
        Triple(EMOJI, "食物", items("🍎 🍐 🍊 🍋 🍌 🍉 🍇 🍓 🍒 🍑 🍍 🥝 🍅 🥑 🌽 🥕 🍞 🧀 🍳 🍔 🍟 🍕 🍜 🍣 🍚 🍙 🍰 🍦 🍩 ☕ 🍵 🍺")),
        Triple(EMOJI, "颜文字", items("(^_^) (*^▽^*) (｡･ω･｡) (╥﹏╥) (￣▽￣) ╮(╯▽╰)╭ (*/ω＼*) (｀・ω・´) ヽ(✿ﾟ▽ﾟ)ノ (๑•̀ㅂ•́)و✧ (⊙_⊙) (T_T) o(╥﹏╥)o (≧∇≦)ﾉ (ง •_•)ง")),
        Triple(SYMBOLS, "常用", items("， 。 ？ ！ 、 ： ； “ ” ‘ ’ （ ） 《 》 … — ～ · @ # % & *")),
        Triple(SYMBOLS, "标点", items("， 。 ？ ！ 、 ： ； “ ” ‘ ’ （ ） 【 】 《 》 「 」 『 』 … — ～ ·")),
        Triple(SYMBOLS, "数学", items("+ − × ÷ = ≠ ≈ ± < > ≤ ≥ ∞ √ ∑ ∏ ∫ π ° % ‰ ∈ ∩ ∪")),
        Triple(SYMBOLS, "箭头", items("← → ↑ ↓ ↔ ↕ ↖ ↗ ↘ ↙ ⇐ ⇒ ⇑ ⇓ ⇔ ➜ ➤")),
        Triple(SYMBOLS, "单位", items("℃ ℉ ￥ $ € £ ㎡ ㎏ ㎞ ㎝ ㎜ ㏄ ㎎ ㎖")),
    )

    fun catalog(): String = JSONArray(SECTIONS.map { (group, name, items) ->
        JSONObject().put("group", group).put("name", name).put("items", JSONArray(items))
    }).toString()

    /** The item without a skin tone, as the catalogue lists it. */
    private fun base(item: String) = item.codePoints().filter { it !in 0x1F3FB..0x1F3FF }.toArray().let { String(it, 0, it.size) }

    private fun groupOf(item: String): String? {
        val base = base(item)
        return SECTIONS.firstOrNull { (_, _, items) -> item in items || base in items || base.replace("\uFE0F", "") in items.map { it.replace("\uFE0F", "") } }?.first
    }

    fun record(userDir: String, item: String) = synchronized(Files.LOCK) {
        val group = groupOf(item) ?: return
        val file = File(userDir, USAGE)
        val root = Files.obj(file)
        val uses = root.optJSONObject(group) ?: JSONObject().also { root.put(group, it) }
        val old = uses.optJSONArray(item)
        uses.put(item, JSONArray(listOf((old?.optLong(0) ?: 0L) + 1, System.currentTimeMillis())))
        Files.write(file, root.toString())
    }

    /** Most used first, the latest use breaking ties. */
    fun common(userDir: String, group: String): String = synchronized(Files.LOCK) {
        val uses = Files.obj(File(userDir, USAGE)).optJSONObject(group) ?: return "[]"
        val items = uses.keys().asSequence().toList()
            .sortedWith(compareBy<String>({ -uses.getJSONArray(it).getLong(0) }, { -uses.getJSONArray(it).getLong(1) }))
        JSONArray(items.take(COMMON)).toString()
    }

    fun skinTones(text: String): String {
        val points = text.codePoints().filter { it != 0xFE0F }.toArray()
        if (points.size != 1 || !UCharacter.hasBinaryProperty(points[0], UProperty.EMOJI_MODIFIER_BASE)) return "[]"
        return JSONArray((0x1F3FB..0x1F3FF).map { String(intArrayOf(points[0], it), 0, 2) }).toString()
    }
}
