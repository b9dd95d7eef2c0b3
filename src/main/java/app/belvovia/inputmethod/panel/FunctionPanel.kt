/*
 * Draws and handles taps for a two-tab panel: the first tab lays out feature cells five to a row,
 * and the second lists rows with on/off switches. Drawing and tapping share the card rectangle.
 * onDraw recomputes it from the view size on each draw, and onTap reuses its last value with the
 * same cell and row arithmetic to map a touch back to an index. Every tap ends as a call on
 * PanelActions: a feature runs its own lambda, and a toggle sends its key with the value flipped.
 * The chosen tab is copied into a companion field, so the next panel instance opens on it.
 */
package app.belvovia.inputmethod.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.panel.base.PanelView
import app.belvovia.inputmethod.panel.base.Tabs
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.theme.Palette

/**
 * The function panel: a grid of features on the first tab and a list of
 * keyboard toggles on the second.
 */
internal class FunctionPanel(context: Context, palette: Palette, actions: PanelActions, headerHeight: Float, private val settings: Settings) :
    PanelView(context, palette, actions, headerHeight) {

    /**
     * A cell on the first tab. The icon and the glyph are each drawn when set, at the same spot.
     * When the cell is tapped, run is invoked with the actions as its receiver.
     */
    private class Feature(
        val icon: PanelIcons.Icon?, val label: String,
        val glyph: String? = null, val on: Boolean = false, val run: PanelActions.() -> Unit,
    )

    /**
     * A row on the second tab. The key is what gets passed to setToggle, and an empty note draws
     * the label alone on the row's centre line.
     */
    private class Toggle(val key: String, val label: String, val note: String, val on: Boolean)

    /**
     * Built once when the panel is created, so each on flag reflects the settings at that moment,
     * while the lambdas read settings again when tapped. List order is grid order: index i goes to
     * column i % 5 and row i / 5.
     */
    private val features: List<Feature> = listOf(
        Feature(PanelIcons.Icon.EMOJI, "表情") { openPanel(PanelKind.EMOJI) },
        Feature(PanelIcons.Icon.SYMBOLS, "符号") { openPanel(PanelKind.SYMBOLS) },
        Feature(PanelIcons.Icon.KEYBOARD, "切换键盘") { openPanel(PanelKind.KEYBOARDS) },
        Feature(null, "繁体", "繁", settings.traditional) { setToggle(Settings.KEY_TRADITIONAL, !settings.traditional) },
        Feature(null, "左手布局", "左", settings.arrangement == Settings.Arrangement.LEFT_THUMB) {
            // Any arrangement other than left-thumb, STANDARD included, becomes left-thumb, and
            // left-thumb becomes STANDARD.
            val next = if (settings.arrangement == Settings.Arrangement.LEFT_THUMB) Settings.Arrangement.STANDARD else Settings.Arrangement.LEFT_THUMB
            setChoice(Settings.KEY_ARRANGEMENT, next.name)
        },
        Feature(PanelIcons.Icon.RESIZE, "键盘高度") { startResize() },
        Feature(PanelIcons.Icon.TUNE, "定制工具栏") { openPanel(PanelKind.TOOLBAR) },
        Feature(PanelIcons.Icon.GLOBE, "切换输入法") { switchInputMethod() },
        Feature(PanelIcons.Icon.SETTINGS, "设置") { openSettings() },
    ) + listOfNotNull(
        // Only offered when the actions report a game keyboard state.
        actions.gameKeyboard?.let { playing -> Feature(null, "游戏键盘", "游", playing) { toggleGameKeyboard() } },
    )

    /**
     * This is a getter, so the list and its on flags are rebuilt from settings on every read,
     * including each rowHeight call.
     */
    private val toggles: List<Toggle> get() = listOf(
        Toggle(Settings.KEY_HAPTIC, "按键震动", "", settings.haptic),
        Toggle(Settings.KEY_POPUP, "按键气泡", "按下字母时在上面放大显示", settings.keyPopup),
        Toggle(Settings.KEY_FULLSCREEN, "全面屏适配", "手势条那一截不留白，两个角各放一个键", settings.fullscreenAdapt),
        Toggle(Settings.KEY_KEEP_CHINESE, "换语言时保留中文", "开着时总在中文和选的语言之间切", settings.keepChinese),
    )

    private companion object {
        // Held in the companion, so it is shared by every instance and outlives any single panel;
        // only a header tap writes it.
        var lastTab = 0
    }

    /**
     * The lambda answers true only for points inside the header that are more than 56dp from the
     * left edge.
     */
    private val tabs = Tabs(
        ink, scrollable(true) { x, y -> y < headerHeight && x > ink.dp(56f) }, Tabs.Style.UNDERLINE,
    ).apply {
        labels = listOf("常用功能", "键盘设置")
        selected = lastTab
    }

    /**
     * Both rectangles are reused on every draw rather than allocated; onDraw resets card before
     * the layout helpers and onTap read it.
     */
    private val card = RectF()
    private val knob = RectF()

    private val columns = 5
    private fun cellWidth() = card.width() / columns
    /**
     * The row height is capped at 86dp and at half the card, so two rows take at most the card's
     * height: a 150dp card gives 75dp rows, and a 300dp card gives 86dp.
     */
    private fun cellHeight() = minOf(ink.dp(86f), card.height() / 2)

    private fun drawFeatures(canvas: Canvas) {
        val top = card.top + ink.dp(8f)
        features.forEachIndexed { i, feature ->
            val cx = card.left + cellWidth() * (i % columns + 0.5f)
            // Rows start 8dp below the card top, and onTap subtracts the same 8dp so that hits
            // line up with what is drawn.
            val cy = top + cellHeight() * (i / columns + 0.5f)
            val color = if (feature.on) palette.brand else palette.text
            feature.icon?.let { ink.icon(canvas, it, cx, cy - ink.dp(12f), 30f, color) }
            feature.glyph?.let { ink.text(canvas, it, 24f, color, cx, cy - ink.dp(12f), bold = true) }
            if (feature.on) drawBadge(canvas, cx + ink.dp(18f), cy - ink.dp(26f))
            ink.text(
                canvas, feature.label, 13f, if (feature.on) palette.brand else palette.gloss,
                cx, cy + ink.dp(20f), maxWidth = cellWidth() - ink.dp(4f),
            )
        }
    }

    /** A check badge on the corner of a feature that is turned on. */
    private fun drawBadge(canvas: Canvas, cx: Float, cy: Float) {
        ink.fill.setColor(palette.brand)
        canvas.drawCircle(cx, cy, ink.dp(7.5f), ink.fill)
        ink.icon(canvas, PanelIcons.Icon.CHECK, cx, cy, 13f, palette.onBrand)
    }

    /**
     * The card is split evenly between the rows: with four toggles and a 200dp card, each row is
     * 50dp.
     */
    private fun rowHeight() = card.height() / toggles.size

    private fun drawToggles(canvas: Canvas) {
        toggles.forEachIndexed { i, toggle ->
            val top = card.top + rowHeight() * i
            val midY = top + rowHeight() / 2
            val leftX = card.left + ink.dp(20f)
            if (toggle.note.isEmpty()) {
                drawLeft(canvas, toggle.label, 16f, palette.text, leftX, midY)
            } else {
                drawLeft(canvas, toggle.label, 16f, palette.text, leftX, midY - ink.dp(10f))
                drawLeft(canvas, toggle.note, 12f, palette.gloss, leftX, midY + ink.dp(12f))
            }
            drawSwitch(canvas, card.right - ink.dp(44f), midY, toggle.on)
            // Dividers go on the top edge of every row except the first, so none appears above the
            // first row or below the last.
            if (i > 0) ink.line(canvas, leftX, top, card.right - ink.dp(20f), top, palette.faint)
        }
    }

    // Text is drawn centred on x, so shift by half its width to left-align it at [left].
    private fun drawLeft(canvas: Canvas, text: String, sp: Float, color: Int, left: Float, cy: Float) {
        // A label 60px wide with left at 20 is drawn centred at 50, so it starts at 20.
        val width = ink.measure(text, sp)
        ink.text(canvas, text, sp, color, left + width / 2, cy)
    }

    private fun drawSwitch(canvas: Canvas, cx: Float, cy: Float, on: Boolean) {
        // The track is 44dp by 26dp, centred on (cx, cy), with a corner value of 13 that matches
        // half its height.
        knob.set(cx - ink.dp(22f), cy - ink.dp(13f), cx + ink.dp(22f), cy + ink.dp(13f))
        ink.round(canvas, knob, 13f, if (on) palette.brand else palette.functionalKey)
        // The 10dp-radius knob sits 9dp right of centre when on and 9dp left of centre when off.
        val knobX = if (on) cx + ink.dp(9f) else cx - ink.dp(9f)
        ink.fill.setColor(palette.surface)
        canvas.drawCircle(knobX, cy, ink.dp(10f), ink.fill)
    }

    override fun onDraw(canvas: Canvas) {
        drawHeader(canvas, tabs, PanelIcons.Icon.SETTINGS)
        // The card fills the area below the header, with 10dp side margins and 8dp at the bottom.
        // It must be set before the tab content is laid out.
        card.set(ink.dp(10f), headerHeight, width - ink.dp(10f), height - ink.dp(8f))
        ink.round(canvas, card, 16f, palette.surface)
        if (tabs.selected == 0) {
            drawFeatures(canvas)
        } else {
            drawToggles(canvas)
        }
    }

    /**
     * Checks run top down and the first match wins. On the settings tab, the row is (y - card.top)
     * / rowHeight, and that toggle's key is sent with its current value flipped.
     */
    override fun onTap(x: Float, y: Float) {
        when {
            // The right icon is tested before the header band, so a tap on it does not fall
            // through to tab selection.
            isRightIcon(x, y) -> actions.openSettings()
            // A header tap that misses every tab does nothing.
            y < headerHeight -> tabs.indexAt(x)?.let {
                tabs.selected = it
                lastTab = it
            }
            !card.contains(x, y) -> Unit
            tabs.selected == 0 -> {
                // This uses the same arithmetic as drawing. With 70dp cells, a tap 150dp below the
                // padded top and 160dp from the left gives row 2 and column 2, so index 12.
                // getOrNull returns null for it, so empty cells do nothing.
                val row = ((y - card.top - ink.dp(8f)) / cellHeight()).toInt()
                val col = ((x - card.left) / cellWidth()).toInt()
                features.getOrNull(row * columns + col)?.run?.invoke(actions)
            }
            else -> toggles.getOrNull(((y - card.top) / rowHeight()).toInt())
                ?.let { actions.setToggle(it.key, !it.on) }
        }
    }
}
