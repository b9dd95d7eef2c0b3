/*
 * Builds keyboard colour sets from the JSON that Native.keyboardPalette returns and keeps them by
 * theme and dark flag. of(context) loads the saved theme and appearance from Settings and resolves
 * the dark flag. It then delegates to of(theme, dark), which calls native code and parses only
 * when the pair is not cached yet. Entries are never removed, so a repeat call with the same pair
 * returns the same instance.
 */
package app.belvovia.inputmethod.theme

import android.content.Context
import app.belvovia.inputmethod.core.Native
import app.belvovia.inputmethod.settings.Settings
import org.json.JSONObject

/**
 * 键盘配色，由 [Native.keyboardPalette] 给出的 JSON 解析而来。
 */
class Palette(
    val dark: Boolean,
    val board: Int,
    val surface: Int,
    val functionalKey: Int,
    val accent: Int,
    val brand: Int,
    val onBrand: Int,
    val keyShadow: Int,
    val text: Int,
    val gloss: Int,
    val faint: Int,
    val fresh: Int,
    val cloud: Int,
    val keyRadius: Float?,
    val boardRadius: Float?,
) {
    companion object {
        // 按「主题键 + 暗/亮」缓存解析结果。
        private val cache = mutableMapOf<Pair<String, Boolean>, Palette>()

        /** 按当前设置的主题与外观取键盘配色。 */
        fun of(context: Context): Palette {
            // Settings are reloaded on each call, so a changed theme or appearance applies on the
            // next lookup.
            val settings = Settings.load(context)
            return of(settings.theme, settings.appearance.dark(context))
        }

        /** 取指定「主题 + 暗/亮」的键盘配色。 */
        fun of(theme: String, dark: Boolean): Palette =
            cache.getOrPut(theme to dark) {
                // If native code returns null, this throws IllegalStateException naming the theme,
                // and nothing is cached.
                val json = checkNotNull(Native.keyboardPalette(theme, dark)) {
                    "推不出键盘配色：$theme"
                }
                // A malformed JSON string or a missing colour key throws JSONException out of
                // getOrPut and also leaves no entry.
                parse(JSONObject(json))
            }

        /**
         * Several fields take JSON keys under other names: surface reads "key", accent reads
         * "pressed", keyShadow reads "shadow" and boardRadius reads "radius".
         */
        private fun parse(palette: JSONObject): Palette {
            // JSON 里的颜色是无符号 32 位 ARGB，先用 getLong 读出再截成 Int。
            fun color(name: String): Int = palette.getLong(name).toInt()

            // org.json's isNull is true for both an absent key and an explicit null, so either
            // gives a null radius.
            fun radius(name: String): Float? =
                if (palette.isNull(name)) null else palette.getDouble(name).toFloat()

            return Palette(
                dark = palette.getBoolean("dark"),
                board = color("board"),
                surface = color("key"),
                functionalKey = color("function_key"),
                accent = color("pressed"),
                brand = color("brand"),
                onBrand = color("on_brand"),
                keyShadow = color("shadow"),
                text = color("text"),
                gloss = color("gloss"),
                faint = color("faint"),
                fresh = color("fresh"),
                cloud = color("cloud"),
                keyRadius = radius("key_radius"),
                boardRadius = radius("radius"),
            )
        }
    }
}
