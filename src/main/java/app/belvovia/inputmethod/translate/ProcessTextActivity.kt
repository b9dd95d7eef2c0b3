/*
 * Serves the system text-selection translate action. It takes the selected text, sends it to a
 * cloud translation engine and shows the outcome in a bottom sheet. onCreate reads the text,
 * builds the sheet and checks the cloud config, then creates the engine; once the engine reports a
 * connection, send() starts a request and a main-thread runnable polls for the reply until it
 * succeeds, comes back empty or times out. The status, failure and result steps all restyle the
 * one result view and rebuild the button row. Copy and replace both close the activity, and
 * onDestroy stops polling and closes the engine.
 */
package app.belvovia.inputmethod.translate

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.cloud.CloudConfig
import app.belvovia.inputmethod.core.TranslationEngine
import app.belvovia.inputmethod.settings.page.CloudSettingsActivity
import app.belvovia.inputmethod.settings.widget.SettingsWidgets
import app.belvovia.inputmethod.theme.AppColors

/**
 * Single-entry cloud translation behind the text-selection menu.
 */
class ProcessTextActivity : Activity() {
    /**
     * Bound to the main looper, so the poll runnable runs on the UI thread and can update views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays null when the cloud config is not ready, and send() treats null as a failure.
     */
    private var engine: TranslationEngine? = null
    private var source = ""
    /**
     * Set only when a non-empty reply arrives; copy() and replace() do nothing while it is null.
     */
    private var translated: String? = null
    /**
     * True unless the caller marked the selection read-only. It decides whether Replace is
     * offered.
     */
    private var replaceable = false
    /**
     * Uptime when the current request was accepted, used as the start of the timeout window.
     */
    private var sentAt = 0L

    private enum class Actions { RESULT, RETRY, SETTINGS }

    private lateinit var result: TextView
    private lateinit var actions: LinearLayout
    private lateinit var ui: SettingsWidgets

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing or whitespace-only selections trim to empty and close the activity before any UI
        // is built.
        source = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()?.trim().orEmpty()
        if (source.isEmpty()) {
            finish()
            return
        }
        replaceable = !intent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false)
        ui = SettingsWidgets(this, AppColors.of(this))
        // Must run before any showStatus or showActions call, because sheet() assigns the lateinit
        // result and actions views.
        setContentView(sheet())
        // With no usable cloud config no engine is created, so the only action offered is opening
        // cloud settings.
        if (!CloudConfig.load(this).ready) {
            showStatus(getString(R.string.process_text_no_cloud))
            showActions(Actions.SETTINGS)
            return
        }
        showStatus(getString(R.string.process_text_translating))
        // The request is sent only after the engine reports a connection.
        engine = TranslationEngine(this) { connected ->
            if (connected) send() else showFailure(R.string.process_text_failed)
        }
    }

    private fun send() {
        // Also reached from Retry. Clearing the buttons removes the old Retry while a request is
        // pending.
        showStatus(getString(R.string.process_text_translating))
        actions.removeAllViews()
        val translator = engine
        // A false return from translate means the request was not started.
        if (translator == null || !translator.translate(CloudConfig.load(this), source)) {
            showFailure(R.string.process_text_failed)
            return
        }
        sentAt = SystemClock.uptimeMillis()
        handler.postDelayed(poll, POLL_MS)
    }

    /**
     * A null reply means still pending. Example: with sentAt at 1,000, a null reply at uptime
     * 16,000 gives a difference of exactly 15,000, which is not over the limit, so polling
     * continues; the next tick at 16,100 reports a timeout.
     */
    private val poll: Runnable = Runnable {
        val text = engine?.poll()
        when {
            text == null && SystemClock.uptimeMillis() - sentAt > GIVE_UP_MS ->
                showFailure(R.string.process_text_timeout)
            text == null -> handler.postDelayed(poll, POLL_MS)
            // An empty reply is reported as its own failure rather than shown as a blank result.
            text.isEmpty() -> showFailure(R.string.process_text_empty)
            else -> {
                translated = text
                result.text = text
                result.setTextColor(ui.colors.text)
                // Clears the red box that showFailure may have set before a retry.
                result.background = null
                result.setPadding(0, 0, 0, 0)
                showActions(Actions.RESULT)
            }
        }
    }

    override fun onDestroy() {
        // Pending polls are removed before the engine is closed, so no tick calls poll() on a
        // closed engine.
        handler.removeCallbacks(poll)
        engine?.close()
        engine = null
        super.onDestroy()
    }

    private fun sheet(): View {
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(ui.colors.surface)
                // Only the two top corners are rounded. The pairs run top-left, top-right,
                // bottom-right, bottom-left.
                cornerRadii = floatArrayOf(
                    ui.dp(24).toFloat(), ui.dp(24).toFloat(),
                    ui.dp(24).toFloat(), ui.dp(24).toFloat(),
                    0f, 0f, 0f, 0f
                )
            }
            setPadding(ui.dp(22), ui.dp(20), ui.dp(22), ui.dp(16))
            // Consumes taps on the panel, so they do not reach the outer frame's dismiss listener.
            isClickable = true
            // Adds the bottom system inset to the base padding, so the buttons stay clear of the
            // navigation bar.
            setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(ui.dp(22), ui.dp(20), ui.dp(22), ui.dp(16) + insets.systemWindowInsetBottom)
                insets
            }
        }
        panel.addView(ui.text(getString(R.string.process_text_title), 17f, ui.colors.text, true))
        panel.addView(label(R.string.process_text_source))
        // The source text shows at most four lines and scrolls inside its view.
        panel.addView(scrolling(source, ui.colors.secondary, 4))
        panel.addView(View(panel.context).apply { setBackgroundColor(ui.colors.divider) }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 1
        ).apply { topMargin = ui.dp(14) })
        panel.addView(label(R.string.process_text_result))
        result = scrolling("", ui.colors.secondary, 10)
        panel.addView(result)
        actions = LinearLayout(panel.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }
        panel.addView(actions, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = ui.dp(18) })
        return FrameLayout(this).apply {
            // Touches outside the bottom sheet dismiss it.
            setOnClickListener { finish() }
            addView(panel, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            ))
        }
    }

    private fun label(text: Int): TextView = ui.text(getString(text), 12.5f, ui.colors.secondary).apply {
        setPadding(0, ui.dp(14), 0, ui.dp(6))
    }

    /**
     * maxLines with a scrolling movement method keeps long text inside a bounded view, and
     * selectable text lets the user copy part of it.
     */
    private fun scrolling(text: String, color: Int, lines: Int): TextView = ui.text(text, 16f, color).apply {
        maxLines = lines
        movementMethod = ScrollingMovementMethod()
        setTextIsSelectable(true)
        setLineSpacing(0f, 1.25f)
    }

    private fun showStatus(text: String) {
        result.text = text
        result.setTextColor(ui.colors.secondary)
        result.background = null
        result.setPadding(0, 0, 0, 0)
    }

    /**
     * Every failure offers Retry, which runs send() again.
     */
    private fun showFailure(text: Int) {
        result.text = getString(text)
        result.setTextColor(FAILURE)
        result.background = ui.rounded(FAILURE_SOFT, 12f)
        result.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12))
        showActions(Actions.RETRY)
    }

    /**
     * Removes existing buttons first, so only one set is ever shown.
     */
    private fun showActions(kind: Actions) {
        actions.removeAllViews()
        when (kind) {
            Actions.RESULT -> {
                // Copy is the filled primary button only when Replace is not offered. Otherwise
                // Replace takes the primary style.
                actions.addView(button(R.string.process_text_copy, !replaceable) { copy() })
                if (replaceable) {
                    actions.addView(
                        button(R.string.process_text_replace, true) { replace() },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { marginStart = ui.dp(12) }
                    )
                }
            }
            Actions.RETRY -> actions.addView(button(R.string.process_text_retry, true) { send() })
            Actions.SETTINGS -> actions.addView(button(R.string.process_text_settings, true) {
                startActivity(Intent(this, CloudSettingsActivity::class.java))
                // Finishing here means leaving settings does not return to this stale sheet.
                finish()
            })
        }
    }

    /**
     * Primary buttons get a brand fill with onBrand text, and secondary buttons get a soft brand
     * fill with brand text.
     */
    private fun button(text: Int, primary: Boolean, click: () -> Unit): TextView =
        ui.text(getString(text), 15f, if (primary) ui.colors.onBrand else ui.colors.brand, true).apply {
            gravity = Gravity.CENTER
            minWidth = ui.dp(96)
            setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12))
            background = ui.rounded(if (primary) ui.colors.brand else ui.colors.brandSoft, 22f)
            setOnClickListener { click() }
        }

    private fun copy() {
        val text = translated ?: return
        val clipboard = getSystemService(ClipboardManager::class.java)
        // The first argument is only the clip's label; the translation is the clip's content.
        clipboard?.setPrimaryClip(ClipData.newPlainText("青简翻译", text))
        Toast.makeText(this, R.string.process_text_copied, Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun replace() {
        val text = translated ?: return
        // Returning EXTRA_PROCESS_TEXT with RESULT_OK lets the calling app replace the selection
        // with the translation.
        setResult(RESULT_OK, Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, text))
        finish()
    }

    private companion object {
        /**
         * Polls every 100 ms and gives up 15 seconds after the request was accepted.
         */
        const val POLL_MS = 100L
        const val GIVE_UP_MS = 15_000L
        const val FAILURE = 0xffd93b3b.toInt()
        /**
         * ARGB colour with a low alpha, used as a faint tint behind failure text.
         */
        const val FAILURE_SOFT = 0x1fe5484d
    }
}
