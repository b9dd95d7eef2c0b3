/*
 * Reads and writes game keyboard settings in the preferences from Settings.preferences: the
 * enabled flag, transparency, size, glosses and per-app opt-in set, plus a list of recognized apps
 * and a saved drag position per package. load builds a fresh immutable snapshot on each call, and
 * wanted reads it only in landscape. The recognized-app list is one newline-joined string kept
 * oldest first, so seen reverses it for display and remember reverses it back before appending.
 */
package app.belvovia.inputmethod.settings

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import app.belvovia.inputmethod.R

/**
 * 游戏键盘设置，存在 Settings 的偏好里。
 */
data class GameKeyboard(
    val enabled: Boolean,
    val transparency: Int, // 0..70
    val size: Size,
    val glosses: Boolean,
    val apps: Set<String>,
) {
    /**
     * Each size carries a width fraction and a height percent; load falls back to MEDIUM when the
     * stored size name is missing or unknown.
     */
    enum class Size(@StringRes val label: Int, val widthFraction: Float, val heightPercent: Int) {
        SMALL(R.string.game_size_small, 0.42f, 62),
        MEDIUM(R.string.game_size_medium, 0.50f, 70),
        LARGE(R.string.game_size_large, 0.60f, 82),
    }

    data class SeenApp(val packageName: String, val label: String)

    companion object {
        const val KEY_ENABLED = "game_keyboard"
        const val KEY_TRANSPARENCY = "game_transparency"
        const val KEY_SIZE = "game_size"
        const val KEY_GLOSSES = "game_glosses"
        const val KEY_APPS = "game_apps"
        const val TRANSPARENCY_MAX = 70
        private const val DEFAULT_TRANSPARENCY = 40

        /**
         * Transparency is clamped to 0..70, so a stored 95 loads as 70, and the app set is copied
         * with toSet so the snapshot does not share the preference set.
         */
        fun load(context: Context): GameKeyboard {
            val preferences = Settings.preferences(context)
            return GameKeyboard(
                enabled = preferences.getBoolean(KEY_ENABLED, true),
                transparency = preferences.getInt(KEY_TRANSPARENCY, DEFAULT_TRANSPARENCY).coerceIn(0, TRANSPARENCY_MAX),
                size = Size.entries.firstOrNull { it.name == preferences.getString(KEY_SIZE, null) } ?: Size.MEDIUM,
                glosses = preferences.getBoolean(KEY_GLOSSES, false),
                apps = preferences.getStringSet(KEY_APPS, emptySet())?.toSet() ?: emptySet(),
            )
        }

        /** 这个 app 在当前横竖屏下要不要弹游戏键盘；只在横屏时弹。 */
        fun wanted(context: Context, packageName: String?): Boolean {
            if (packageName == null) return false
            // Any orientation other than landscape returns false before preferences are read.
            if (context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) return false
            val settings = load(context)
            return settings.enabled && packageName in settings.apps
        }

        fun setApp(context: Context, packageName: String, on: Boolean) {
            val preferences = Settings.preferences(context)
            // A new mutable copy is edited because the set returned by getStringSet must not be
            // modified in place.
            val apps = (preferences.getStringSet(KEY_APPS, emptySet()) ?: emptySet()).toMutableSet()
            if (on) apps.add(packageName) else apps.remove(packageName)
            preferences.edit().putStringSet(KEY_APPS, apps).apply()
        }

        // 识别过的 app 清单（按包名去重，最近记下的靠前）。
        // 存成一个字符串，每行一条「包名\t名称」。
        private const val KEY_SEEN = "game_seen"
        private const val SEEN_LIMIT = 60

        /**
         * Lines without exactly one tab are dropped, so malformed entries vanish silently.
         */
        fun seen(context: Context): List<SeenApp> =
            Settings.preferences(context).getString(KEY_SEEN, null).orEmpty().lines()
                .mapNotNull { it.split('\t').takeIf { f -> f.size == 2 }?.let { f -> SeenApp(f[0], f[1]) } }
                .reversed() // 存的是最旧在前，反出来最近在前

        /** 记一个识别到的 app，返回是不是新记的（已有就不动优先级）。 */
        fun remember(context: Context, app: SeenApp): Boolean {
            val list = seen(context).reversed() // 还原存储序：旧→新
            if (list.any { it.packageName == app.packageName }) return false
            // Appending and then taking the last 60 keeps the cap by dropping the oldest; with 60
            // stored, adding a 61st removes the first.
            val next = (list + app).takeLast(SEEN_LIMIT)
            // Tabs and newlines in the label become spaces so the one-line, tab-split format still
            // parses.
            Settings.preferences(context).edit()
                .putString(
                    KEY_SEEN,
                    next.joinToString("\n") { "${it.packageName}\t${it.label.replace('\t', ' ').replace('\n', ' ')}" },
                )
                .apply()
            return true
        }

        // 按 app 存的游戏键盘位置（x、y 比例，逗号分隔）。
        private const val KEY_POSITION_PREFIX = "game_position:"

        /** 位置（x、y 比例，夹到 0..1），没记过或格式不对返回 null。 */
        fun position(context: Context, packageName: String): Pair<Float, Float>? {
            val raw = Settings.preferences(context).getString(KEY_POSITION_PREFIX + packageName, null) ?: return null
            // Non-numeric pieces are dropped before the count check, so "0.3,abc" leaves one part
            // and the method returns null.
            val parts = raw.split(',').mapNotNull { it.toFloatOrNull() }
            return if (parts.size == 2) parts[0].coerceIn(0f, 1f) to parts[1].coerceIn(0f, 1f) else null
        }

        /** 拖完存位置。 */
        fun savePosition(context: Context, packageName: String, x: Float, y: Float) {
            // 用 commit 同步写入，而不是 apply
            Settings.preferences(context).edit().putString(KEY_POSITION_PREFIX + packageName, "$x,$y").commit()
        }
    }
}
