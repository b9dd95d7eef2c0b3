/*
 * Builds the input view as a vertical root holding a stack, whose base is the candidate bar above
 * the keyboard, and lays one panel at a time over that base without holding any input state. The
 * stack measures the base first and forces every other child to that height, so panels and the
 * overlay always match the keyboard's size. Both open and openVoice call close first. Then cover
 * adds the new panel, hides the base while it keeps its space, and lifts any overlay back on top.
 * The bottom safe-area height is read once at construction, and stale compares it with the current
 * value so the host can rebuild.
 */
package app.belvovia.inputmethod.service

import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.belvovia.inputmethod.candidates.CandidateBarView
import app.belvovia.inputmethod.candidates.CandidateGrid
import app.belvovia.inputmethod.candidates.StripSource
import app.belvovia.inputmethod.core.frame.Candidate
import app.belvovia.inputmethod.keyboard.BottomActionsView
import app.belvovia.inputmethod.keyboard.KeyboardView
import app.belvovia.inputmethod.panel.CatalogPanel
import app.belvovia.inputmethod.panel.FunctionPanel
import app.belvovia.inputmethod.panel.KeyboardPickerPanel
import app.belvovia.inputmethod.panel.PanelActions
import app.belvovia.inputmethod.panel.PanelKind
import app.belvovia.inputmethod.panel.ToolbarPanel
import app.belvovia.inputmethod.panel.VoicePanel
import app.belvovia.inputmethod.panel.clipboard.ClipboardPanel
import app.belvovia.inputmethod.panel.clipboard.PiecesPanel
import app.belvovia.inputmethod.panel.editor.FloatingEditor
import app.belvovia.inputmethod.settings.BottomAction
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.theme.Palette

/**
 * 输入栏视图：候选栏 + 键盘 + 面板叠层的组合管理。
 *
 * 不持有输入状态（由宿主传入），只负责面板的打开、附着、关闭。
 * 叠层的尺寸锁定在键盘高度，面板作子视图叠放其上。
 */
class InputPanel(
    private val context: Context,
    val settings: Settings,
    barListener: CandidateBarView.Listener,
    stripSource: StripSource,
    keyboardListener: KeyboardView.Listener,
    private val actions: PanelActions,
    onBottomAction: (BottomAction) -> Unit,
    /**
     * 浮窗模式：恒用深色配色，不加底部栏，也不垫底部安全区。
     */
    private val floating: Boolean = false,
) {
    /**
     * Floating mode forces the dark palette whatever the appearance setting says, and this one
     * palette is handed to every view and panel built here.
     */
    private val palette = Palette.of(settings.theme, floating || settings.appearance.dark(context))

    val bar = CandidateBarView(context, palette, settings.textSize.scale, stripSource, settings.toolbar, barListener)
    val keyboard = KeyboardView(context, palette, settings, keyboardListener)

    private val main = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false; clipToPadding = false
        addView(bar)
        addView(keyboard)
    }

    /**
     * 叠层：尺寸由键盘（[main]）锁定，其它子视图（面板 / 浮层）按此尺寸叠放。
     */
    private val stack = object : FrameLayout(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The base is measured first with the incoming specs so its height can fix every other
            // child's height. With an 800px keyboard, each panel is measured at exactly 800px
            // while keeping the parent's width spec.
            measureChild(main, widthMeasureSpec, heightMeasureSpec)
            val heightSpec = MeasureSpec.makeMeasureSpec(main.measuredHeight, MeasureSpec.EXACTLY)
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child != null && child !== main) child.measure(widthMeasureSpec, heightSpec)
            }
            // Width takes the size from the parent spec, and height always equals the base's, so a
            // panel can never grow or shrink the stack.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), main.measuredHeight)
        }
    }.apply {
        clipChildren = false; clipToPadding = false
        addView(main)
    }

    /**
     * Captured once here; stale() compares later readings against this value.
     */
    private val bottomInset = context.navigationBarHeight()
    private val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // 输入栏底色（board）填充——导航栏安全区与之融为一体。
        setBackgroundColor(palette.board)
        clipChildren = false; clipToPadding = false
        addView(stack)
        if (!floating) {
            // 全面屏自适应：底部栏（按 bottomLeft/bottomRight 配置）铺在导航栏之上；配置全 NONE 则只垫底部安全区。
            val wantBottom = settings.bottomLeft != BottomAction.NONE || settings.bottomRight != BottomAction.NONE
            // The bottom bar is added only when adaptation is on and at least one side has an
            // action. Otherwise the root is padded by the inset, so the board colour still covers
            // the navigation area.
            if (settings.fullscreenAdapt && wantBottom) {
                addView(BottomActionsView(context, palette, bottomInset, settings.bottomLeft, settings.bottomRight, onBottomAction))
            } else {
                setPadding(0, 0, 0, bottomInset)
            }
        }
    }

    /** 当前开着的面板；null 表示是键盘 */
    var openPanel: PanelKind? = null
        private set

    /** 当前附着的面板视图；关闭时按此移除，不依赖子视图位置。 */
    private var panelView: View? = null

    /** 置顶 overlay；面板打开时会被重新提到顶层。 */
    private var overlay: View? = null

    /** 打开一个面板。[text] 供碎片面板使用，语音面板走 [openVoice]。 */
    fun open(kind: PanelKind, text: String = "") {
        // Closing first keeps at most one panel view in the stack and resets openPanel before the
        // new kind is recorded.
        close()
        // Every panel receives the candidate bar's height as it stands at the moment of opening.
        val headerHeight = bar.barHeight
        val panel = when (kind) {
            PanelKind.FUNCTIONS -> FunctionPanel(context, palette, actions, headerHeight, settings)
            PanelKind.KEYBOARDS -> KeyboardPickerPanel(context, palette, actions, headerHeight, settings.layout)
            PanelKind.TOOLBAR -> ToolbarPanel(context, palette, actions, headerHeight, settings.toolbar)
            PanelKind.SYMBOLS, PanelKind.EMOJI ->
                CatalogPanel(context, palette, actions, headerHeight, kind, settings.arrangement == Settings.Arrangement.LEFT_THUMB)
            PanelKind.CANDIDATES -> CandidateGrid(context, palette, actions, headerHeight, settings.textSize.scale)
            PanelKind.CLIPBOARD, PanelKind.PHRASES -> ClipboardPanel(context, palette, actions, headerHeight, kind == PanelKind.PHRASES)
            PanelKind.PIECES -> PiecesPanel(context, palette, actions, headerHeight, text)
            // Returning here leaves the keyboard showing, because close() already ran and cover is
            // skipped.
            PanelKind.VOICE -> return // 语音面板走 [openVoice]，由宿主持有实例
        }
        cover(kind, panel)
    }

    /** 打开语音面板并返回其实例，供宿主持有。 */
    fun openVoice(actionLabel: String, actions: VoicePanel.Actions): VoicePanel {
        close()
        val panel = VoicePanel(context, palette, actionLabel, actions)
        cover(PanelKind.VOICE, panel)
        return panel
    }

    /** 把面板盖在键盘上，并记为当前面板。 */
    private fun cover(kind: PanelKind, panel: View) {
        // 面板与键盘叠放，尺寸由键盘锁定；键盘隐去但仍占位。
        stack.addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // INVISIBLE rather than GONE keeps the base measured, so the stack height stays locked to
        // the keyboard while a panel is shown.
        main.visibility = View.INVISIBLE
        panelView = panel; openPanel = kind
        // 若有置顶 overlay，面板不得盖住它——把它重新提到顶层。
        overlay?.bringToFront()
    }

    /** 附着置顶 overlay；之后打开的面板经 [cover] 不会盖住它。 */
    fun addOverlay(view: View) {
        // Only the latest overlay is remembered for later bringToFront calls. It is added above
        // whatever the stack already holds.
        overlay = view
        stack.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /** 输入栏根 view。 */
    val view: View
        get() = root

    /**
     * 把编辑台放到 [root] 的最前；先移除已有的 [FloatingEditor]，null 即只收起。
     */
    fun showEditor(editor: View?) {
        // Only the first child is checked, which is where this method places an editor; any other
        // first child is left in place.
        val old = root.getChildAt(0)
        if (old is FloatingEditor) root.removeView(old)
        if (editor != null) root.addView(editor, 0)
    }

    /** 若剪贴板面板正开着，重建它以显示最新内容。 */
    fun refreshClipboard() {
        // Reopening runs close and builds a fresh ClipboardPanel, so any state inside the old
        // panel view is dropped.
        if (openPanel == PanelKind.CLIPBOARD) open(PanelKind.CLIPBOARD)
    }

    /** 向已打开的候选铺开面板填充候选；非候选面板为空操作。 */
    fun showCandidates(preedit: String, candidates: List<Candidate>, singleChars: Boolean) {
        (panelView as? CandidateGrid)?.show(preedit, candidates, singleChars)
    }

    /** 关闭面板，回到键盘。 */
    fun close() {
        // Removal goes by the stored reference, so the base and the overlay are never removed.
        // With no panel open, this only resets the fields and shows the base.
        panelView?.let { stack.removeView(it) }
        panelView = null; openPanel = null
        main.visibility = View.VISIBLE
    }

    /**
     * 创建时的导航栏安全区高度与当前值不符时为真，宿主据此重建输入栏。
     */
    fun stale(): Boolean = context.navigationBarHeight() != bottomInset

    private fun Context.navigationBarHeight(): Int {
        // From API 30 the inset comes from the current window metrics, ignoring visibility, so a
        // hidden navigation bar still counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wm = getSystemService(WindowManager::class.java)
            return wm.currentWindowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()).bottom
        }
        // Older versions look up the system dimension by name. If it is absent the id is 0 and the
        // inset is 0.
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
