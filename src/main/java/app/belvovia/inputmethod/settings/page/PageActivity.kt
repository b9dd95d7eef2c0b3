package app.belvovia.inputmethod.settings.page

import android.app.Activity
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.widget.SettingsWidgets
import app.belvovia.inputmethod.settings.widget.Wash
import app.belvovia.inputmethod.theme.AppColors

/**
 * Shared scaffold for full-screen settings pages: a [SettingsWidgets.topBar]
 * header plus a vertically scrolling column of views, placed behind a [Wash].
 *
 * Subclasses supply their views through [content] and call [rebuild] to
 * re-render the page.
 */
abstract class PageActivity : Activity() {

    protected val prefs: SharedPreferences by lazy { Settings.preferences(this) }
    protected lateinit var ui: SettingsWidgets

    private var scroll: ScrollView? = null

    protected abstract val title: Int

    /** The views to show; called on every [rebuild]. */
    protected abstract fun content(): List<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ui must be set before rebuild(), which uses it for sizes, colors and the top bar.
        ui = SettingsWidgets(this, AppColors.of(this))
        rebuild()
    }

    /** Re-renders [content] in place, keeping the scroll position. */
    protected fun rebuild() {
        // On the first build there is no previous scroller, so the page starts at the top.
        val restoreTo = scroll?.scrollY ?: 0
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(32))
        }
        // Every view must come back without a parent, because addView throws for a view still
        // attached to the previous column.
        content().forEach(column::addView)

        val scroller = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(column)
            // Restore the previous offset once the new content has been laid out.
            post { scrollTo(0, restoreTo) }
        }
        scroll = scroller

        val bar: FrameLayout = ui.topBar(getString(title)) { finish() }
        bar.background = ui.barBackground(true)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            // Height 0 with weight 1 gives the scroller all the height left under the bar.
            addView(scroller, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        // The on-screen keyboard must not cover controls near the bottom, and
        // the header must clear the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                // Top inset goes to the bar, not the root, so the bar's background also fills the
                // area behind the status bar.
                view.setPadding(bars.left, 0, bars.right, bars.bottom)
                bar.setPadding(ui.dp(4), bars.top, ui.dp(4), 0)
                insets
            }
        } else {
            @Suppress("DEPRECATION")
            root.fitsSystemWindows = true
        }
        setContentView(Wash.behind(this, ui.colors, root))
    }

    /**
     * This replaces any layout params the view already had, dropping its own margins.
     */
    protected fun spaced(view: View, topDp: Int = 12): View = view.apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = ui.dp(topDp)
        }
    }
}
