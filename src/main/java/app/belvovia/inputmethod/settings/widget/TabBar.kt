/*
 * Lays out one cell per tab, each an icon above a label, tinted brand when active and secondary
 * otherwise. Setting selected rebuilds all the cells. onSelect only reports the tapped index, so
 * the caller must assign selected for the highlight to move.
 */
package app.belvovia.inputmethod.settings.widget

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import app.belvovia.inputmethod.panel.base.PanelIcons

/** Bottom dock: one icon-and-label cell per tab. */
class TabBar(
    context: Context,
    private val ui: SettingsWidgets,
    private val tabs: List<Pair<PanelIcons.Icon, Int>>,
    private val onSelect: (Int) -> Unit,
) : LinearLayout(context) {
    /**
     * -1 marks no tab as active. Cells exist only after the first assignment, because init never
     * calls render.
     */
    var selected = -1
        set(value) {
            field = value
            render()
        }

    init {
        orientation = HORIZONTAL
        // Flat, non-rounded bar background.
        background = ui.barBackground(bottomLine = false)
        setPadding(0, ui.dp(6), 0, ui.dp(4))
    }

    private fun render() {
        removeAllViews()
        tabs.forEachIndexed { index, (icon, labelRes) ->
            val active = index == selected
            val tint = if (active) ui.colors.brand else ui.colors.secondary
            val cell = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, ui.dp(2), 0, ui.dp(4))
                isSelected = active
                contentDescription = context.getString(labelRes)
                setOnClickListener { onSelect(index) }
                addView(ui.icon(icon, tint, sizeDp = 25f))
                addView(
                    ui.text(context.getString(labelRes), 10.5f, tint, bold = active)
                        .apply { gravity = Gravity.CENTER; setPadding(0, ui.dp(3), 0, 0) },
                )
            }
            // Zero width with weight 1 splits the bar evenly among the tabs.
            addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
