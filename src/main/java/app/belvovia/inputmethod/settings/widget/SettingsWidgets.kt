/*
 * Builds settings-screen views in code: text, rounded backgrounds, cards, grouped rows, navigation
 * and switch rows, segmented controls, sliders, and rows that open dialogs. Every size goes
 * through dp(), which converts using the display density read at construction, and every colour
 * comes from the supplied AppColors. Small builders (text, rounded, pressable, divider, icon,
 * tile, chevron) feed the row builders, and group() wraps a list of finished rows into a titled
 * card with hairlines between them. Clicks, picks and edits reach the caller only through
 * callbacks, and most rows keep the value text they were built with.
 */
package app.belvovia.inputmethod.settings.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.math.max

import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.theme.AppColors

/**
 * Holds the context and colours that every builder draws on. Each call returns a fresh view, so
 * one instance can build a whole screen.
 */
class SettingsWidgets(
    private val context: Context,
    val colors: AppColors,
) {
    /**
     * Read once and used by dp(), rounded() and the icon sizes, so later density changes are not
     * seen by this instance.
     */
    private val density = context.resources.displayMetrics.density

    /**
     * Truncates toward zero: at density 2.625, dp(7) is 18.375 and becomes 18 px, and dp(48) is
     * exactly 126 px.
     */
    fun dp(value: Int): Int = (value * density).toInt()

    /**
     * The sp value goes to textSize, which Android reads as scaled pixels. Bold asks for the bold
     * variant of the default typeface and leaves the size unchanged.
     */
    fun text(value: String, sp: Float, color: Int, bold: Boolean = false): TextView {
        return TextView(context).apply {
            text = value
            textSize = sp
            setTextColor(color)
            if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            // With font padding off, the text box hugs the glyphs, so the paddings the row
            // builders set are the visible gaps.
            includeFontPadding = false
        }
    }

    /**
     * Converts radiusDp to pixels here, because GradientDrawable's cornerRadius takes pixels.
     */
    fun rounded(color: Int, radiusDp: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radiusDp * density
        }
    }

    /**
     * The ripple is drawn in the divider colour over a surface-coloured content layer. That layer
     * is rounded when the radius is above zero; otherwise a plain ColorDrawable fills the bounds.
     * With no mask, the ripple is bounded by the content layer.
     */
    fun pressable(radiusDp: Float = 0f): RippleDrawable {
        return RippleDrawable(
            ColorStateList.valueOf(colors.divider),
            null,
            if (radiusDp > 0) rounded(colors.surface, radiusDp) else ColorDrawable(colors.surface),
        )
    }

    /** A card: the flat, contained surface a group of rows sits on. */
    fun card(vararg children: View): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(colors.surface, CARD_RADIUS)
            // Clipping to the rounded background's outline keeps the square pressable backgrounds
            // of the first and last rows inside the card's corners.
            clipToOutline = true
            children.forEach(::addView)
        }
    }

    /**
     * Rows grouped into one card, with a hairline between them. [footer]
     * explains the group beneath it.
     */
    fun group(title: String?, rows: List<View>, footer: String? = null): LinearLayout {
        // Stacks a 24 dp gap, an optional label, the card of rows and an optional footnote. A
        // divider goes only before rows after the first, so three rows get two rules and a single
        // row gets none.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(GROUP_GAP_DP), 0, 0)
            if (title != null) addView(label(title))
            addView(
                card().apply {
                    rows.forEachIndexed { index, row ->
                        if (index > 0) {
                            // Rows carrying an icon tile run the rule from the
                            // label to the card edge (16 pad + 30 tile + 12);
                            // rows without keep the 16 pad from both sides.
                            val inset = if (row.tag == ICON_ROW) ICON_ROW_INSET_DP else 16
                            addView(divider(inset))
                        }
                        addView(row)
                    }
                },
            )
            if (footer != null) addView(footnote(footer))
        }
    }

    /**
     * Resource-id overload. A null title or footer stays null, so no label or footnote is added.
     * The array is copied to a list before delegating.
     */
    fun group(title: Int?, rows: Array<View>, footer: Int? = null): LinearLayout {
        return group(title?.let(context::getString), rows.toList(), footer?.let(context::getString))
    }

    /** The same group with its rows given one by one. */
    @JvmName("groupOf")
    fun group(title: Int?, vararg rows: View, footer: Int? = null): LinearLayout =
        group(title?.let(context::getString), rows.toList(), footer?.let(context::getString))

    /**
     * Serves as the group heading. Its 7 dp bottom padding is the gap down to the card.
     */
    fun label(value: String): TextView = text(value, 13f, colors.secondary).apply {
        setPadding(dp(16), 0, dp(16), dp(7))
    }

    /**
     * Same style as label(), with 24 dp of top padding replacing label's zero top padding.
     */
    fun sectionTitle(title: Int): TextView = label(context.getString(title)).apply {
        setPadding(dp(16), dp(24), dp(16), dp(7))
    }

    /**
     * Sits 7 dp under the card, with 1.25 line spacing for text that wraps.
     */
    fun footnote(value: String): TextView = text(value, 13f, colors.secondary).apply {
        setPadding(dp(16), dp(7), dp(16), 0)
        setLineSpacing(0f, 1.25f)
    }

    /**
     * The default inset of 16 matches rows without a tile; group() passes 58 for tile rows.
     */
    fun divider(insetDp: Int = 16): View = View(context).apply {
        setBackgroundColor(colors.divider)
        // Full width, and half a dp tall but never under one pixel. Density 1 gives dp(1)/2 = 0,
        // so 1 px; density 3 gives 1 px; density 4 gives 2 px. The start margin leaves the inset
        // uncovered, so the card surface shows there.
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, max(1, dp(1) / 2)).apply {
            marginStart = dp(insetDp)
        }
    }

    /**
     * Draws through PanelIcons.draw on every frame, centred in the view at sizeDp converted to
     * pixels. The paint is built once per view with the given colour.
     */
    fun icon(icon: PanelIcons.Icon, color: Int, sizeDp: Float): View {
        return object : View(context) {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { setColor(color) }

            override fun onDraw(canvas: Canvas) {
                PanelIcons.draw(canvas, icon, width / 2f, height / 2f, sizeDp * density, paint)
            }
        }.apply {
            // Square default params for a LinearLayout parent. tile() and topBar() replace them by
            // passing their own params to addView. A fractional sizeDp is truncated here but keeps
            // its fraction in the drawn size.
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp.toInt()), dp(sizeDp.toInt()))
        }
    }

    /** A rounded square tile holding a white icon. */
    fun tile(icon: PanelIcons.Icon, sizeDp: Int, muted: Boolean = false): FrameLayout {
        return FrameLayout(context).apply {
            // Corner radius is 27% of the side and the icon is 60%. A 30 dp tile gets an 8.1 dp
            // radius and an 18 dp icon, centred by the FrameLayout params, which override the
            // icon's own params.
            background = rounded(if (muted) colors.tileMuted else colors.tile, sizeDp * 0.27f)
            addView(
                icon(icon, Color.WHITE, (sizeDp * 0.6f).toInt().toFloat()),
                FrameLayout.LayoutParams(
                    dp((sizeDp * 0.6f).toInt()),
                    dp((sizeDp * 0.6f).toInt()),
                    Gravity.CENTER,
                ),
            )
            // Set last, so the tile sits in its parent row at exactly sizeDp square.
            layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
        }
    }

    /** A navigation row with a chevron — moves somewhere, doesn't toggle. */
    fun entry(icon: PanelIcons.Icon, title: String, value: String?, muted: Boolean = false, onClick: () -> Unit): LinearLayout {
        // Lays out the tile, the title taking the spare width with weight 1, an optional grey
        // value, then the chevron. End padding is 12 dp, and the chevron adds its own 4 dp start
        // margin.
        return LinearLayout(context).apply {
            tag = ICON_ROW // read by group() to place the rule clear of the tile
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ROW_HEIGHT_DP)
            setPadding(dp(16), dp(8), dp(12), dp(8))
            background = pressable()
            setOnClickListener { onClick() }
            addView(tile(icon, 30, muted))
            addView(
                text(title, 16f, colors.text).apply { setPadding(dp(12), 0, dp(8), 0) },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
            )
            if (value != null) addView(valueText(value))
            addView(chevron())
        }
    }

    /**
     * Resource-id overload that only resolves the title before delegating.
     */
    fun entry(icon: PanelIcons.Icon, title: Int, value: String?, muted: Boolean = false, onClick: () -> Unit): LinearLayout =
        entry(icon, context.getString(title), value, muted, onClick)

    fun link(title: Int, value: String?, onClick: () -> Unit): LinearLayout {
        // Same layout as entry() without the tile. It has no ICON_ROW tag, so group() gives its
        // divider the plain 16 dp inset. picker() and multiPicker() build their rows through this.
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ROW_HEIGHT_DP)
            setPadding(dp(16), dp(8), dp(12), dp(8))
            background = pressable()
            setOnClickListener { onClick() }
            addView(
                text(context.getString(title), 16f, colors.text),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
            )
            if (value != null) addView(valueText(value))
            addView(chevron())
        }
    }

    /** A page title: a centred, bold title in a bar-high frame. */
    fun pageTitle(title: Int): FrameLayout {
        // A centred title only, with no back button, in a frame at least bar height.
        return FrameLayout(context).apply {
            minimumHeight = dp(BAR_HEIGHT_DP)
            addView(
                barTitle(context.getString(title)),
                FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER),
            )
        }
    }

    fun barBackground(bottomLine: Boolean): Drawable {
        // Same max(1, dp(1)/2) pixel height as divider(), so bar hairlines match row rules.
        val line = max(1, dp(1) / 2)
        // Two layers: the bar colour fills the whole bounds, and the divider colour is drawn as
        // the hairline.
        return LayerDrawable(arrayOf(ColorDrawable(colors.bar), ColorDrawable(colors.divider))).apply {
            // The hairline layer keeps a fixed height, pinned to the top or bottom edge.
            setLayerHeight(1, line)
            setLayerGravity(1, if (bottomLine) Gravity.BOTTOM else Gravity.TOP)
        }
    }

    /** A navigation bar: a back button and a centred title. */
    fun topBar(title: String, onBack: () -> Unit): FrameLayout {
        // The title is centred on the whole frame, not on the space after the back button, so it
        // stays centred on the screen width.
        return FrameLayout(context).apply {
            minimumHeight = dp(BAR_HEIGHT_DP)
            addView(
                icon(PanelIcons.Icon.BACK, colors.brand, 24f).apply {
                    contentDescription = context.getString(android.R.string.cancel)
                    // A ripple with neither content nor mask draws nothing at rest and shows only
                    // press feedback, which is not clipped to the view.
                    background = RippleDrawable(ColorStateList.valueOf(colors.divider), null, null)
                    setOnClickListener { onBack() }
                },
                FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL or Gravity.START),
            )
            addView(
                barTitle(title),
                FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER),
            )
        }
    }

    private fun barTitle(title: String) =
        text(title, 17f, colors.text, bold = true)

    /**
     * Resource-id overload. A null note id means no note line.
     */
    fun row(title: Int, note: Int?): LinearLayout = row(context.getString(title), note?.let(context::getString))

    fun row(title: String, note: String?): LinearLayout {
        // A non-clickable block: the title, then an optional smaller note 4 dp below it. toggle()
        // reuses it as its text column and overwrites its padding.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ROW_HEIGHT_DP)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            addView(text(title, 16f, colors.text))
            if (note != null) {
                addView(
                    text(note, 13f, colors.secondary).apply {
                        setPadding(0, dp(4), 0, 0)
                        setLineSpacing(0f, 1.2f)
                    },
                )
            }
        }
    }

    fun toggle(title: Int, note: Int?, checked: Boolean, onChange: (Boolean) -> Unit): LinearLayout =
        toggle(context.getString(title), note?.let(context::getString), checked, onChange = onChange)

    /**
     * A switch row. [trailing], when given, precedes the switch.
     */
    fun toggle(
        title: String,
        note: String?,
        checked: Boolean,
        trailing: View? = null,
        onChange: (Boolean) -> Unit,
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = pressable()
            // The switch is built before the row's listener is set, so a tap anywhere on the row
            // can call its toggle().
            val switch = pillSwitch(checked, onChange)
            addView(
                row(title, note).apply {
                    // Replaces row()'s 16 dp end padding with 8 dp, so the text sits nearer the
                    // trailing view or the switch.
                    setPadding(dp(16), dp(12), dp(8), dp(12))
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
            )
            if (trailing != null) addView(trailing)
            // The outer row has no padding, so this 16 dp margin is the switch's gap from the card
            // edge.
            addView(switch, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(16) })
            setOnClickListener { switch.toggle() }
        }
    }

    /**
     * isChecked is assigned before onChange is set, so the initial state is set before the
     * callback is registered.
     */
    private fun pillSwitch(checked: Boolean, onChange: (Boolean) -> Unit): PillSwitch {
        return PillSwitch(context, colors.brand, colors.faint).apply {
            isChecked = checked
            this.onChange = onChange
        }
    }

    fun segmented(options: List<String>, selected: Int, onPick: (Int) -> Unit): LinearLayout {
        // Each option is an equal-weight text 28 dp high. Only the selected one is bold, gets a
        // raised rounded background (a fixed colour in dark mode, surface otherwise) and is marked
        // selected. A selected index out of range leaves none highlighted.
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            background = rounded(colors.fill, 9f)
            setPadding(dp(2), dp(2), dp(2), dp(2))
            options.forEachIndexed { index, option ->
                val active = index == selected
                addView(
                    text(option, 13f, colors.text, active).apply {
                        gravity = Gravity.CENTER
                        if (active) {
                            background = rounded(if (colors.dark) 0xFF636366.toInt() else colors.surface, 7f)
                            elevation = dp(1).toFloat()
                        }
                        isSelected = active
                        // active is fixed when the view is built. Tapping another option only
                        // calls onPick, and the highlight does not move until the control is
                        // rebuilt. Tapping the selected option does nothing.
                        setOnClickListener { if (!active) onPick(index) }
                    },
                    LinearLayout.LayoutParams(0, dp(28), 1f),
                )
            }
        }
    }

    fun segmentedRow(title: Int, options: List<String>, selected: Int, onPick: (Int) -> Unit): View {
        // More than four options, or any label longer than three characters, stacks the title
        // above a full-width control. Otherwise the title and the control share one line. "A",
        // "B", "C" go inline; adding "Auto" forces the stacked form.
        if (options.size > 4 || options.any { it.length > 3 }) {
            return LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(12))
                addView(text(context.getString(title), 16f, colors.text))
                addView(segmented(options, selected, onPick), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ROW_HEIGHT_DP)
            setPadding(dp(16), dp(8), dp(16), dp(8))
            addView(
                text(context.getString(title), 16f, colors.text),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
            )
            addView(
                segmented(options, selected, onPick),
                LinearLayout.LayoutParams(dp(SEGMENT_WIDTH_DP * options.size), WRAP_CONTENT),
            )
        }
    }

    /** A value row that opens a single-choice dialog. */
    fun picker(title: Int, value: String, options: List<String>, selected: Int, onPick: (Int) -> Unit): LinearLayout {
        // Built on link(), with value shown beside the title. A tap opens a single-choice dialog
        // with selected pre-checked. Choosing any item, even the current one, dismisses the dialog
        // and then calls onPick. The row's value text is not changed here.
        return link(title, value) {
            android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(options.toTypedArray(), selected) { dialog, index ->
                    dialog.dismiss()
                    onPick(index)
                }
                .show()
        }
    }

    fun multiPicker(
        title: Int,
        value: String,
        options: List<String>,
        checked: BooleanArray,
        onDone: (BooleanArray) -> Unit,
    ): LinearLayout {
        return link(title, value) {
            // Works on a copy, so ticks made in the dialog change only current and leave checked
            // as passed. onDone receives the copy, and only when OK is pressed; Cancel or
            // dismissing drops the edits.
            val current = checked.copyOf()
            android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMultiChoiceItems(options.toTypedArray(), current) { _, index, value ->
                    current[index] = value
                }
                .setPositiveButton(android.R.string.ok) { _, _ -> onDone(current) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /** A value row that opens a text-entry dialog. Secret values are not prefilled. */
    fun input(
        title: Int,
        value: String,
        current: String,
        secret: Boolean,
        onSave: (String) -> Unit,
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ROW_HEIGHT_DP)
            background = pressable()
            setPadding(dp(16), dp(8), dp(12), dp(8))
            // The title keeps its natural width and the value takes the rest, right-aligned and
            // cut in the middle when too long, so both ends stay visible. value is what the row
            // shows; current is what a non-secret dialog starts with.
            addView(text(context.getString(title), 16f, colors.text), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(
                valueText(value).apply {
                    gravity = Gravity.END
                    maxLines = 1
                    ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
                    setPadding(dp(12), 0, 0, 0)
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
            )
            addView(chevron())
            setOnClickListener {
                // A new field and dialog are built on every tap. Secret fields use the password
                // input type and start empty. Other fields use the URI variation, are prefilled
                // with current and put the cursor at its end.
                val editText = android.widget.EditText(context).apply {
                    isSingleLine = true
                    if (secret) {
                        inputType = android.text.InputType.TYPE_CLASS_TEXT or
                            android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                    } else {
                        inputType = android.text.InputType.TYPE_CLASS_TEXT or
                            android.text.InputType.TYPE_TEXT_VARIATION_URI
                        setText(current)
                        setSelection(current.length)
                    }
                }
                val container = FrameLayout(context).apply {
                    setPadding(dp(20), dp(8), dp(20), 0)
                    addView(editText)
                }
                android.app.AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(container)
                    .setPositiveButton(android.R.string.ok) { _, _ -> onSave(editText.text.toString().trim()) }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }

    /** A row whose action is the point, with an optional value beside it. */
    fun action(title: Int, value: String?, color: Int = colors.brand, onClick: () -> Unit): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(ROW_HEIGHT_DP)
            background = pressable()
            setPadding(dp(16), dp(8), dp(16), dp(8))
            // The title is drawn in the given colour, brand by default. There is no chevron,
            // unlike link().
            addView(text(context.getString(title), 16f, color), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(
                valueText(value ?: "").apply {
                    gravity = Gravity.END
                    setPadding(dp(12), 0, 0, 0)
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
            )
            setOnClickListener { onClick() }
        }
    }

    /** A value row plus a slider, for ranged settings. */
    fun slider(
        title: Int,
        note: Int?,
        min: Int,
        max: Int,
        value: Int,
        step: Int,
        format: (Int) -> String,
        onChange: (Int) -> Unit,
    ): LinearLayout {
        // Maps the value range onto SeekBar steps: the bar runs from 0 to (max - min) / step, and
        // step must not be zero. With min 10, max 50 and step 5, the bar has 8 steps and value 25
        // sits at progress 3. Progress p maps back to 10 + 5p. Integer division drops any
        // remainder, so value 27 also starts at progress 3, while the label shows format(27).
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(12))
            // Kept in a local so the listener below can update the label as the thumb moves.
            val valueView = valueText(format(value))
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(16), dp(12), dp(16), dp(2))
                    addView(text(context.getString(title), 16f, colors.text), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    addView(valueView)
                },
            )
            addView(
                SeekBar(context).apply {
                    // Max is set before progress so the initial progress is not clamped to
                    // SeekBar's default maximum.
                    setMax((max - min) / step)
                    progress = (value - min) / step
                    progressTintList = ColorStateList.valueOf(colors.brand)
                    thumbTintList = ColorStateList.valueOf(colors.brand)
                    progressBackgroundTintList = ColorStateList.valueOf(colors.faint)
                    setPadding(dp(24), dp(10), dp(24), dp(10))
                    // Attached after progress is set, so the initial value does not trigger it.
                    // The label follows every change, but onChange fires only for user drags.
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                            val current = min + progress * step
                            valueView.text = format(current)
                            if (fromUser) onChange(current)
                        }

                        override fun onStartTrackingTouch(bar: SeekBar) = Unit

                        override fun onStopTrackingTouch(bar: SeekBar) = Unit
                    })
                },
            )
            if (note != null) {
                addView(
                    text(context.getString(note), 13f, colors.secondary).apply {
                        setPadding(dp(16), 0, dp(16), 0)
                        setLineSpacing(0f, 1.2f)
                    },
                )
            }
        }
    }

    /**
     * Grey 15 sp text for the value shown near the end of entry, link, input, action and slider
     * rows.
     */
    private fun valueText(value: String): TextView = text(value, 15f, colors.secondary)

    /**
     * Swaps the icon's own 18 dp params for a 20 dp box with a 4 dp gap before it. The glyph is
     * still drawn at 18 dp, centred in the box.
     */
    private fun chevron(): View = icon(PanelIcons.Icon.CHEVRON, colors.faint, 18f).apply {
        layoutParams = LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginStart = dp(4) }
    }

    /**
     * Shared dp sizes used by the builders. CARD_RADIUS is public and the rest are private.
     */
    companion object {
        const val CARD_RADIUS = 12f

        private const val GROUP_GAP_DP = 24 // gap above each group

        /**
         * Minimum height only: rows whose text wraps grow taller than this.
         */
        private const val ROW_HEIGHT_DP = 48
        private const val ICON_ROW_INSET_DP = 58 // row's 16 pad + 30 tile + 12
        private const val BAR_HEIGHT_DP = 52
        private const val SEGMENT_WIDTH_DP = 52

        // Tag on rows that carry an icon tile; group() insets their dividers past it.
        private const val ICON_ROW = "icon-row"
    }
}
