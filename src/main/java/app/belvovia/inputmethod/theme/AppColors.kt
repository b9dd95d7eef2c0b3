/*
 * Holds the two fixed colour sets for the settings screens, one light and one dark, as ARGB ints.
 * of picks a set from the night bits of the context's configuration alone. The saved Appearance
 * choice is not read here, so it takes effect only through the configuration it changes. Both sets
 * are built once, and every call returns one of the same two instances.
 */
package app.belvovia.inputmethod.theme

import android.content.Context
import android.content.res.Configuration

/**
 * 设置界面用的亮/暗两套配色。
 */
class AppColors(
    val background: Int,
    val surface: Int,
    val bar: Int,
    val text: Int,
    val secondary: Int,
    val faint: Int,
    val divider: Int,
    val brand: Int,
    val onBrand: Int,
    val brandSoft: Int,
    val tile: Int,
    val tileMuted: Int,
    val fill: Int,
    val fresh: Int,
    val danger: Int,
    val dark: Boolean,
) {
    companion object {
        /**
         * Each hex literal is an unsigned ARGB value beyond Int range, and toInt keeps its 32
         * bits. Opaque colours therefore become negative Ints, which Android colour APIs take as
         * is.
         */
        private val LIGHT = AppColors(
            background = 0xFFF2F2F7.toInt(),
            surface = 0xFFFFFFFF.toInt(),
            bar = 0xF0F9F9F9.toInt(),
            text = 0xFF1C1C1E.toInt(),
            secondary = 0xFF6C6C70.toInt(),
            faint = 0xFFC4C4C7.toInt(),
            divider = 0xFFD8D8DC.toInt(),
            brand = 0xFF1F7A4A.toInt(),
            onBrand = 0xFFFFFFFF.toInt(),
            brandSoft = 0xFFE3F1E8.toInt(),
            tile = 0xFF1F7A4A.toInt(),
            tileMuted = 0xFF8E8E93.toInt(),
            fill = 0xFFE3E3E8.toInt(),
            fresh = 0xFFC2410C.toInt(),
            danger = 0xFFD92D35.toInt(),
            dark = false,
        )

        /**
         * DARK fills the same fields as LIGHT, with dark = true so callers can branch on the flag
         * instead of comparing colours.
         */
        private val DARK = AppColors(
            background = 0xFF000000.toInt(),
            surface = 0xFF1C1C1E.toInt(),
            bar = 0xF0161618.toInt(),
            text = 0xFFF2F2F7.toInt(),
            secondary = 0xFF98989F.toInt(),
            faint = 0xFF5A5A5E.toInt(),
            divider = 0xFF38383A.toInt(),
            brand = 0xFF3FBF7A.toInt(),
            onBrand = 0xFF04150C.toInt(),
            brandSoft = 0xFF12301F.toInt(),
            tile = 0xFF2E8F5B.toInt(),
            tileMuted = 0xFF636366.toInt(),
            fill = 0xFF39393D.toInt(),
            fresh = 0xFFFF9F5A.toInt(),
            danger = 0xFFFF6369.toInt(),
            dark = true,
        )

        // 按系统夜间模式选取配色。
        fun of(context: Context): AppColors =
            if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES
            ) DARK else LIGHT
    }
}
