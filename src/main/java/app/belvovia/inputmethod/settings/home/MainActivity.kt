package app.belvovia.inputmethod.settings.home

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.widget.SettingsWidgets
import app.belvovia.inputmethod.settings.widget.TabBar
import app.belvovia.inputmethod.settings.widget.Wash
import app.belvovia.inputmethod.theme.AppColors

/** The app home: a three-tab shell. */
class MainActivity : Activity() {

    private var tab = 0

    private lateinit var ui: SettingsWidgets
    private lateinit var pages: List<AppPage>
    private lateinit var host: FrameLayout
    private lateinit var tabBar: TabBar

    private var header: View? = null
    private var column: View? = null
    private var topInset = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Settings.load(this).appearance.applyToApp(this)

        ui = SettingsWidgets(this, AppColors.of(this))
        pages = listOf(
            HomePage(this, ui) { select(it) },
            VocabularyPage(this, ui),
            SettingsPage(this, ui),
        )
        // Saved state wins over the launch extra, so recreation keeps the tab the user was on.
        tab = savedInstanceState?.getInt(KEY_TAB) ?: intent.getIntExtra(EXTRA_TAB, TAB_HOME)

        host = FrameLayout(this)
        tabBar = TabBar(this, ui, listOf(
            PanelIcons.Icon.HOME to R.string.tab_home,
            PanelIcons.Icon.BOOK to R.string.tab_vocabulary,
            PanelIcons.Icon.SETTINGS to R.string.tab_settings,
        )) { select(it) }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(host, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(tabBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener { _, insets ->
                val system = insets.getInsets(WindowInsets.Type.systemBars())
                val keyboard = insets.getInsets(WindowInsets.Type.ime())
                // Stored so pages built later by show() get the same top padding.
                topInset = system.top
                tabBar.setPadding(0, ui.dp(6), 0, system.bottom + ui.dp(4))
                // Lift the page column clear of an open keyboard, less the space the tab bar
                // already takes up; its height holds the system bottom inset.
                // Example: keyboard bottom 900, tab bar 120 (48 of it system inset) gives 780.
                // With the keyboard closed the result is negative and clamps to 0.
                host.setPadding(0, 0, 0, (keyboard.bottom - tabBar.height).coerceAtLeast(0))
                pad()
                insets
            }
        } else {
            // Below API 30 the root pads itself for system bars instead.
            @Suppress("DEPRECATION")
            root.fitsSystemWindows = true
        }
        setContentView(root)
        show()
    }

    /** Switches to the tab requested by a new intent, staying on the current one if none is given. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With no extra this falls back to the current tab, which select() ignores.
        select(intent.getIntExtra(EXTRA_TAB, tab))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB, tab)
    }

    /** On regaining focus, rebuilds the current page if it reports itself stale. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only checked on regaining focus, so a page can refresh after the user returns from
        // another screen.
        if (hasFocus && pages[tab].stale()) show()
    }

    private fun select(index: Int) {
        // Reselecting the shown tab does not rebuild its page.
        if (index == tab) return
        tab = index
        show()
    }

    private fun show() {
        tabBar.selected = tab
        val page = pages[tab]
        // Wrapped so padding and the bar background land on this frame, not on the page's own
        // view.
        val header = FrameLayout(this).apply {
            addView(page.header(), FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        val column = page.build()
        this.header = header
        this.column = column
        // Applies the last known insets to the new views before they are attached.
        pad()
        host.removeAllViews()
        // The wash sits behind the whole page; the title header carries a bar background.
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            addView(ScrollView(this@MainActivity).apply {
                isVerticalScrollBarEnabled = false
                addView(column)
            }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        header.background = ui.barBackground(bottomLine = true)
        host.addView(Wash.behind(this, ui.colors, content))
    }

    private fun pad() {
        header?.setPadding(ui.dp(4), topInset, ui.dp(4), 0)
        column?.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(28))
    }

    companion object {
        /**
         * These indexes must match the order of pages and of the tab bar icons.
         */
        const val TAB_HOME = 0
        const val TAB_VOCABULARY = 1
        const val TAB_SETTINGS = 2

        const val EXTRA_TAB = "app.belvovia.inputmethod.TAB"
        private const val KEY_TAB = "tab"
    }
}
