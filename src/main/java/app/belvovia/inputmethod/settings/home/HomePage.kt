/*
 * Builds the settings home screen, switching between a setup flow and a usage dashboard depending
 * on whether the keyboard is ready. build() stores the IME state and today's Hanzi count it
 * rendered in shown, and stale() compares a fresh snapshot against it so a caller can tell when
 * the page needs rebuilding. When ready, the page shows a stats card from StatsDetail and up to
 * three of this week's vocabulary words. Otherwise it shows a welcome card and two setup steps
 * that open system settings or the input method picker. A try-out text field is appended last in
 * both cases.
 */
package app.belvovia.inputmethod.settings.home

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.core.store.StatsDetail
import app.belvovia.inputmethod.core.store.UsageSummary
import app.belvovia.inputmethod.core.store.Vocabulary
import app.belvovia.inputmethod.core.store.VocabularyWord
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.settings.page.StatsActivity
import app.belvovia.inputmethod.settings.widget.BarChart
import app.belvovia.inputmethod.settings.widget.SettingsWidgets

/**
 * openTab receives a tab index of MainActivity; the only call here passes TAB_VOCABULARY.
 */
class HomePage(
    private val activity: Activity,
    private val ui: SettingsWidgets,
    private val openTab: (Int) -> Unit,
) : AppPage {
    /**
     * A getter rather than a stored value, so each use reads ui.colors at that moment.
     */
    private val colors get() = ui.colors
    /**
     * Null until the first build(), and state() never returns null, so stale() is true before the
     * page has ever been built.
     */
    private var shown: Pair<ImeState, Long>? = null

    // IME status and today's count, compared with what build() last showed.
    private fun state() = ImeState.of(activity) to UsageSummary.load(activity).todayHanzi

    /**
     * Pair equality compares both parts, so a change in either the IME state (as judged by
     * ImeState's equals) or today's count marks the page stale. Each call reloads both.
     */
    override fun stale() = state() != shown

    override fun header(): View = ui.pageTitle(R.string.app_name)

    override fun build(): View {
        val current = state()
        // The snapshot is stored before any views are built, so later stale() calls compare
        // against exactly the values this build used.
        shown = current
        val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        if (current.first.ready) {
            // StatsDetail.load may return null; statsCard then shows a single unavailable row
            // instead of the dashboard.
            page.addView(spaced(statsCard(StatsDetail.load(activity, false))))
            // recentWords returns null when there is nothing to show, and then no view is added.
            recentWords()?.let(page::addView)
        } else {
            page.addView(spaced(welcome()))
            page.addView(setupSteps(current.first))
        }
        page.addView(ui.group(activity.getString(R.string.section_try), listOf(tryOutField())))
        return page
    }

    /**
     * Replaces any existing layout params with full-width ones carrying a 20dp top margin.
     */
    private fun spaced(view: View) = view.apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(20) }
    }

    // Shown while the keyboard is not yet set up.
    private fun welcome() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(ui.dp(20), ui.dp(28), ui.dp(20), ui.dp(24))
        addView(
            ImageView(activity).apply { setImageResource(R.drawable.ic_brand) },
            LinearLayout.LayoutParams(ui.dp(64), ui.dp(64)),
        )
        addView(ui.text(activity.getString(R.string.tagline), 19f, colors.text, bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(0, ui.dp(16), 0, ui.dp(8))
        })
        addView(ui.text(activity.getString(R.string.welcome_note), 14f, colors.secondary).apply {
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.3f)
        })
    }.let { ui.card(it) }

    /**
     * Step 2 passes enabled = state.enabled, so until the keyboard is enabled step 2 shows neither
     * its switch button nor a done label.
     */
    private fun setupSteps(state: ImeState) = ui.group(
        activity.getString(R.string.section_setup),
        listOf(
            step(1, R.string.setup_enable, null, done = state.enabled, R.string.setup_go) {
                ImeState.openSystemSettings(activity)
            },
            step(2, R.string.setup_pick_step, R.string.setup_pick_note, done = state.current, R.string.setup_switch,
                enabled = state.enabled) {
                ImeState.showPicker(activity)
            },
        ),
    )

    /**
     * Builds one setup row: a 28dp badge, a weighted text column taking the remaining width, and a
     * trailing action or done label.
     */
    private fun step(
        number: Int,
        title: Int,
        note: Int?,
        done: Boolean,
        button: Int,
        enabled: Boolean = true,
        onClick: () -> Unit,
    ) = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ui.dp(64)
        setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(10))
        addView(
            if (done) {
                ui.icon(PanelIcons.Icon.CHECK, colors.onBrand, 16f).apply { background = ui.rounded(colors.brand, 14f) }
            } else {
                ui.text(number.toString(), 14f, colors.brand, bold = true).apply {
                    gravity = Gravity.CENTER
                    background = ui.rounded(colors.brandSoft, 14f)
                }
            },
            LinearLayout.LayoutParams(ui.dp(28), ui.dp(28)),
        )
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(12), 0, ui.dp(8), 0)
            addView(ui.text(activity.getString(title), 16f, if (done) colors.secondary else colors.text))
            // The note is dropped once the step is done, leaving only the dimmed title.
            if (!done && note != null) {
                addView(ui.text(activity.getString(note), 13f, colors.secondary).apply { setPadding(0, ui.dp(3), 0, 0) })
            }
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // done is checked first, so a completed step never shows its button even when enabled is
        // true.
        when {
            done -> addView(ui.text(activity.getString(R.string.setup_done), 14f, colors.secondary))
            enabled -> addView(
                ui.text(activity.getString(button), 14f, colors.onBrand, bold = true).apply {
                    background = ui.rounded(colors.brand, 17f)
                    setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
                    setOnClickListener { onClick() }
                },
            )
            // Otherwise the step gets no action button.
        }
    }

    private fun statsCard(stats: StatsDetail?): View {
        // With null stats the card holds only the unavailable row and has no click handler.
        if (stats == null) return ui.card(ui.row(R.string.stats_unavailable, null))
        // Placeholder text shown for the first-choice rate and keys per Hanzi when they are null.
        val dash = activity.getString(R.string.stats_none)
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.pressable() // whole card opens StatsActivity
            setPadding(ui.dp(18), ui.dp(16), ui.dp(18), ui.dp(14))
            setOnClickListener { open(StatsActivity::class.java) }
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    ui.text(activity.getString(R.string.stats_today), 13f, colors.secondary),
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
                )
                addView(ui.icon(PanelIcons.Icon.CHEVRON, colors.faint, 18f))
            })
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
                setPadding(0, ui.dp(6), 0, 0)
                addView(ui.text(number(stats.today.hanzi), 40f, colors.text, bold = true))
                addView(ui.text(activity.getString(R.string.stats_today_unit, stats.today.english), 14f, colors.secondary).apply {
                    setPadding(ui.dp(8), 0, 0, ui.dp(6))
                })
            })
            // One bar per entry in stats.days, fed only its Hanzi count, with an empty map as the
            // last argument.
            addView(BarChart(activity, colors, stats.days.map { it.hanzi }, emptyMap()),
                LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(52)).apply { topMargin = ui.dp(12) })
            // The cast throws unless divider() supplies LinearLayout params; the top margin is
            // then set on those params in place.
            addView(ui.divider(0).apply { (layoutParams as LinearLayout.LayoutParams).topMargin = ui.dp(12) })
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                // firstChoiceRate is scaled by 100 before formatting, so 0.875 is passed as 87.5.
                // keysPerHanzi is shown with one decimal, so 2.346 becomes "2.3".
                setPadding(0, ui.dp(12), 0, 0)
                // Missing values show the placeholder text instead of a number.
                listOf(
                    number(stats.recent.hanzi) to R.string.stats_recent,
                    (stats.firstChoiceRate?.let { activity.getString(R.string.stats_percent, it * 100) } ?: dash) to R.string.stats_first_choice,
                    (stats.keysPerHanzi?.let { "%.1f".format(it) } ?: dash) to R.string.stats_keys_per_hanzi,
                ).forEach { (value, label) ->
                    addView(LinearLayout(activity).apply {
                        // Each of the three columns gets weight 1, so they split the row width
                        // equally.
                        orientation = LinearLayout.VERTICAL
                        addView(ui.text(value, 17f, colors.text, bold = true))
                        addView(ui.text(activity.getString(label), 12f, colors.secondary).apply { setPadding(0, ui.dp(3), 0, 0) })
                    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                }
            })
        }
        // The click handler and pressable background sit on the inner layout, and the card only
        // wraps it.
        return ui.card(card)
    }

    // This week's vocabulary, with a link to the vocabulary tab.
    // Hidden while collection is off or nothing has been gathered.
    private fun recentWords(): View? {
        val result = Vocabulary.load(activity, Vocabulary.Query(Vocabulary.Filter.WEEK))
        // Returning null makes build() skip the whole section, header included.
        if (result.off || result.words.isEmpty()) return null
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, ui.dp(24), 0, 0)
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
                addView(ui.label(activity.getString(R.string.home_recent_words)), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(ui.text(activity.getString(R.string.tab_vocabulary), 13f, colors.brand).apply {
                    setPadding(ui.dp(16), 0, ui.dp(8), ui.dp(7))
                    setOnClickListener { openTab(MainActivity.TAB_VOCABULARY) }
                })
            })
            addView(ui.card().apply {
                // Shows at most RECENT_WORDS entries, in the order load returned them, with a
                // divider between rows but none before the first.
                result.words.take(RECENT_WORDS).forEachIndexed { index, word ->
                    if (index > 0) addView(ui.divider())
                    addView(wordRow(word))
                }
            })
        }
    }

    private fun wordRow(word: VocabularyWord) = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = ui.dp(56)
        setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
                addView(ui.text(word.word, 17f, colors.text, bold = true))
                addView(ui.text(word.source, 14f, colors.secondary).apply { setPadding(ui.dp(8), 0, 0, ui.dp(1)) })
            })
            addView(ui.text(activity.getString(R.string.vocabulary_seen_times, word.seen), 12f, colors.secondary).apply {
                setPadding(0, ui.dp(3), 0, 0)
            })
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // known is checked before fresh, so a word with both flags is labelled known.
        val (label, hue) = when {
            word.known -> R.string.vocabulary_known to colors.brand
            word.fresh -> R.string.vocabulary_fresh to colors.fresh
            else -> R.string.vocabulary_familiar to colors.secondary
        }
        addView(ui.text(activity.getString(label), 12f, hue).apply {
            // Keeps the hue's RGB and forces alpha to 0x24, giving a faint tint of the label
            // colour; for example 0xFF1E88E5 becomes 0x241E88E5.
            background = ui.rounded(0x24000000.toInt() or (hue and 0xFFFFFF), 10f)
            setPadding(ui.dp(8), ui.dp(3), ui.dp(8), ui.dp(3))
        })
    }

    /**
     * Formats with the default locale's digit grouping, so 12345 becomes "12,345" under an English
     * locale.
     */
    private fun number(value: Long) = "%,d".format(value)

    /**
     * Removing the background drops the EditText's default frame. minLines 2 with top gravity
     * keeps the hint at the top of a two-line box.
     */
    private fun tryOutField() = EditText(activity).apply {
        setHint(R.string.try_hint)
        setHintTextColor(colors.faint)
        setTextColor(colors.text)
        textSize = 16f
        background = null
        minLines = 2
        gravity = Gravity.TOP
        setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14))
    }

    /**
     * Starts the given activity class with an explicit intent from the hosting activity.
     */
    private fun open(page: Class<*>) = activity.startActivity(Intent(activity, page))

    companion object {
        // Upper bound on rows in the recent-words card.
        private const val RECENT_WORDS = 3
    }
}
