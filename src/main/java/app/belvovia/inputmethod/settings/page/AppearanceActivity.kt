/*
 * Builds the appearance page: a large preview of the current theme, a segmented appearance-mode
 * choice, a two-column grid of theme cards and a segmented text-size choice. Every control writes
 * its key to prefs and calls rebuild(). content() loads Settings itself, so a fresh call reflects
 * what was just written. The dark flag is computed once per build and passed to the preview and to
 * every card, so all bitmaps and palettes use the same mode.
 */
package app.belvovia.inputmethod.settings.page

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.core.store.ThemeChoice
import app.belvovia.inputmethod.core.store.Themes
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.widget.ThemePreview
import app.belvovia.inputmethod.theme.Appearance
import app.belvovia.inputmethod.theme.Palette
import app.belvovia.inputmethod.theme.TextSize

class AppearanceActivity : PageActivity() {
    override val title = R.string.page_appearance

    override fun content(): List<View> {
        val settings = Settings.load(this)
        val dark = settings.appearance.dark(this)
        return listOf(
            spaced(preview(settings, dark), 20),
            ui.group(
                title = null,
                rows = arrayOf(
                    ui.segmentedRow(
                        R.string.section_appearance,
                        Appearance.entries.map { getString(it.label) },
                        settings.appearance.ordinal,
                    ) {
                        // The segment index is the enum ordinal, so the order of
                        // Appearance.entries is what maps a tap back to its stored key.
                        prefs.edit().putString(Settings.KEY_APPEARANCE, Appearance.entries[it].key).apply()
                        Appearance.entries[it].applyToApp(this)
                        rebuild()
                    },
                ),
                footer = R.string.appearance_note,
            ),
            ui.sectionTitle(R.string.section_theme),
            themeGrid(settings, dark),
            ui.group(
                title = null,
                rows = arrayOf(
                    ui.segmentedRow(
                        R.string.section_text_size,
                        TextSize.entries.map { getString(it.label) },
                        settings.textSize.ordinal,
                    ) {
                        prefs.edit().putString(Settings.KEY_TEXT_SIZE, TextSize.entries[it].key).apply()
                        rebuild()
                    },
                ),
                footer = R.string.text_size_note,
            ),
        )
    }

    private fun preview(
        settings: Settings,
        dark: Boolean,
    ): View {
        // The large preview uses full display density and the stored text-size scale, so it
        // reflects the chosen text size.
        val bitmap = Themes.preview(settings.theme, dark, resources.displayMetrics.density, settings.textSize.scale)
        return framed(
            ThemePreview(this, bitmap, Palette.of(settings.theme, dark), aspect = 0.42f, keyRadiusDp = 6f),
            selected = false,
        )
    }

    private fun themeGrid(
        settings: Settings,
        dark: Boolean,
    ): View {
        val grid =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(4))
                // chunked(2) splits the choices into rows of two; for example, five themes give
                // rows of 2, 2 and 1.
                Themes.choices.chunked(2).forEach { rowChoices ->
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            rowChoices.forEachIndexed { index, choice ->
                                addView(
                                    themeCard(choice, choice.id == settings.theme, dark),
                                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                                        // Each card takes an equal weight of the row width, and
                                        // only the second card gets a start margin, which forms
                                        // the gap between them.
                                        if (index == 1) marginStart = ui.dp(12)
                                    },
                                )
                            }
                            // Keeps a lone card in the last row at half width.
                            if (rowChoices.size == 1) {
                                // The spacer carries the same weight and margin as a second card
                                // would, which is how the lone card keeps the same width as the
                                // others.
                                addView(
                                    View(this@AppearanceActivity),
                                    LinearLayout.LayoutParams(0, 0, 1f).apply { marginStart = ui.dp(12) },
                                )
                            }
                        },
                    )
                }
            }
        return ui.card(grid)
    }

    private fun themeCard(
        theme: ThemeChoice,
        selected: Boolean,
        dark: Boolean,
    ): View {
        // Cards render at 0.62 of display density with a fixed text scale of 1, so the grid stays
        // small and ignores the text-size setting.
        val bitmap = Themes.preview(theme.id, dark, resources.displayMetrics.density * 0.62f, 1f)
        val preview = ThemePreview(this, bitmap, Palette.of(theme.id, dark), aspect = 0.40f, keyRadiusDp = 3f)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 0, 0, ui.dp(14))
            // Tapping a card only stores its id; the outline and bold name appear once a rebuild
            // compares settings.theme with each choice.
            setOnClickListener {
                prefs.edit().putString(Settings.KEY_THEME, theme.id).apply()
                rebuild()
            }
            addView(framed(preview, selected), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(
                ui.text(
                    theme.name,
                    14f,
                    if (selected) ui.colors.brand else ui.colors.text,
                    bold = selected,
                ).apply { setPadding(0, ui.dp(8), 0, 0) },
            )
        }
    }

    /**
     * Wraps a preview in a rounded, clipped frame; the selected one gets a
     * thicker stroke in the brand colour, the others a hairline divider.
     */
    private fun framed(
        preview: View,
        selected: Boolean,
    ): View {
        val radius = 10f * resources.displayMetrics.density
        // The selected stroke is 2 dp, and the others use half of 1 dp in whole pixels, at least
        // 1; for example, if dp(1) is 3 px, the hairline is 1 px.
        val stroke = if (selected) ui.dp(2) else (ui.dp(1) / 2).coerceAtLeast(1)
        return FrameLayout(this).apply {
            background =
                GradientDrawable().apply {
                    cornerRadius = radius
                    setColor(ui.colors.surface)
                    setStroke(stroke, if (selected) ui.colors.brand else ui.colors.divider)
                }
            // Padding by the stroke width keeps the preview inside the border, and clipToOutline
            // clips it to the background's rounded corners.
            setPadding(stroke, stroke, stroke, stroke)
            clipToOutline = true
            addView(preview, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }
}
