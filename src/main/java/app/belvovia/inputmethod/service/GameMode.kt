/*
 * Switches the keyboard into a floating game frame for apps on the game-keyboard list, and handles
 * that frame's header actions. wrap must run first: it records the package and builds the
 * GameFrame, or clears it when there is no game package or game setting. computeInsets,
 * onGameMoved, onGameNormalKeyboard and live transparency changes all rely on that state. Every
 * settings write goes through Host.writeSettings, and list changes are followed by Host.rebuild.
 */
package app.belvovia.inputmethod.service

import android.content.Context
import android.graphics.Rect
import android.inputmethodservice.InputMethodService
import android.view.View

import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.settings.GameKeyboard
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.theme.Palette

/**
 * 横屏游戏键盘模式——把键盘叠成一个拖得动的虚框（[GameFrame]），其余画面留给底下的应用。
 *
 * [target] 命中时 [wrap] 给键盘内容套上框，[computeInsets] 只让框子吃手。
 */
class GameMode(private val context: Context, private val host: Host) : GameFrame.Listener {
    /**
     * 最近一次 [wrap] 传进来的游戏包名。
     */
    var packageName: String? = null
        private set
    /**
     * This is null outside game mode, and computeInsets then leaves the insets untouched.
     */
    private var frame: GameFrame? = null

    /** 编辑框所属应用要开游戏键盘时返回其包名，否则 null。 */
    fun target(): String? = host.editorPackage?.takeIf { GameKeyboard.wanted(context, it) }

    /** 有游戏包名和游戏键盘设置时给 [content] 套上 [GameFrame]，否则返回 null。 */
    fun wrap(
        game: String?,
        settings: Settings,
        gameSettings: GameKeyboard?,
        content: View,
    ): View? {
        packageName = game
        if (game == null || gameSettings == null) {
            frame = null
            return null
        }
        // With no saved position, the box is centred horizontally and rests at the bottom, above
        // the frame's guard margin.
        val placement = GameKeyboard.position(context, game) ?: (0.5f to 1f)
        return GameFrame(
            context,
            Palette.of(settings.theme, true),
            content,
            gameSettings.size.widthFraction,
            gameSettings.transparency,
            placement.first,
            placement.second,
            this,
        ).also { frame = it }
    }

    /**
     * 编辑框所属应用是否在游戏键盘名单里；没有包名或就是本应用时为 null。
     */
    val enabledHere: Boolean?
        get() {
            val pkg = host.editorPackage?.takeUnless { it == context.packageName } ?: return null
            return GameKeyboard.load(context).let { pkg in it.apps }
        }

    /**
     * 给窗口自报可点区域：有框时内容顶边取窗口高度，只有框子吃手，其余漏给底下。
     */
    fun computeInsets(outInsets: InputMethodService.Insets, windowHeight: Int?) {
        val frame = this.frame ?: return
        // Setting both top insets to the full window height reports a zero-height keyboard area,
        // so the app below is not pushed up.
        val top = windowHeight ?: return
        outInsets.contentTopInsets = top
        outInsets.visibleTopInsets = top
        frame.touchableRect(touch)
        // The region mode limits touches to touchableRegion. Touches anywhere else reach the app
        // below.
        outInsets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION
        outInsets.touchableRegion.set(touch)
    }

    private val touch = Rect()

    /**
     * 记下横屏里在场的应用（本应用自己不记，已记过的不再记）。
     */
    fun rememberLandscapeApp(packageName: String?) {
        val pkg = packageName ?: return
        if (pkg == context.packageName) return
        if (context.resources.configuration.orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE) return
        // Apps are deduplicated by package name against the list of apps already seen.
        if (GameKeyboard.seen(context).any { it.packageName == pkg }) return
        // If the application lookup throws, the package name itself is used as the label.
        val label = runCatching {
            context.packageManager.let { pm ->
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            }
        }.getOrNull() ?: pkg
        host.writeSettings { GameKeyboard.remember(context, GameKeyboard.SeenApp(pkg, label)) }
    }

    /** 加进/移出游戏键盘名单；加进时总开关一起打开。 */
    fun toggle() {
        val pkg = host.editorPackage ?: return
        // A null enabledHere counts as disabled, so the toggle then adds the package.
        val enable = enabledHere != true
        host.writeSettings {
            GameKeyboard.setApp(context, pkg, enable)
            if (enable) Settings.preferences(context).edit().putBoolean(GameKeyboard.KEY_ENABLED, true).commit()
        }
        host.rebuild()
        // 竖屏里打开时提示横屏才生效。
        if (enable && context.resources.configuration.orientation !=
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
        ) host.toast(context.getString(R.string.game_on_in_landscape))
    }

    override fun onGameMoved(x: Float, y: Float) {
        val pkg = packageName ?: return
        host.writeSettings { GameKeyboard.savePosition(context, pkg, x, y) }
    }

    override fun onGameTransparency() {
        // The transparency cycles 0 → 20 → 40 → 60 → 0. A stored 30 moves to 40, and any value of
        // 60 or above wraps back to 0.
        val steps = listOf(0, 20, 40, 60)
        val current = GameKeyboard.load(context).transparency
        val next = steps.firstOrNull { it > current } ?: steps.first()
        host.writeSettings { Settings.preferences(context).edit().putInt(GameKeyboard.KEY_TRANSPARENCY, next).commit() }
        // The open frame is updated directly, without a rebuild.
        frame?.setTransparency(next)
    }

    override fun onGameNormalKeyboard() {
        // This removes only the current game from the list. After the rebuild, wrap is expected to
        // receive no game for it.
        val pkg = packageName ?: return
        host.writeSettings { GameKeyboard.setApp(context, pkg, false) }
        host.rebuild()
        host.toast(context.getString(R.string.game_switched_off))
    }

    override fun onGameHide() {
        host.hide()
    }

    /** 宿主面——键盘服务提供给游戏模式的操作。 */
    interface Host {
        /** 当前编辑包名（无编辑信息时返回 null）。 */
        val editorPackage: String?
        fun writeSettings(block: () -> Unit)
        /** 重新搭建键盘。 */
        fun rebuild()
        fun toast(message: String)
        fun hide()
    }
}
