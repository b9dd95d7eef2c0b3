/*
 * Shows the words the device has learned as a filterable list, with tabs, level chips, a search
 * box, per-word detail dialogs and a learning-language picker. header() creates an empty tools
 * holder, and build() creates the column; fill() then draws the tools, any level chips and the
 * results from load(). Every tab, chip, language or known/remove change replaces the query or the
 * table and rebuilds the whole column through refill(). Typing only changes query.search and,
 * after a short delay, rebuilds the results holder alone. The query, the shown signature that
 * stale() compares against, and the tools/column/results holders are shared by all of these paths,
 * and header() must run before a fill for the tools to appear.
 */
package app.belvovia.inputmethod.settings.home

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.core.store.SettingChoices
import app.belvovia.inputmethod.core.store.Vocabulary
import app.belvovia.inputmethod.core.store.VocabularyWord
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.widget.SettingsWidgets

/**
 * The words the device has learned, kept and shown on it ([Vocabulary]).
 *
 * The page fills its rows from [SettingsWidgets.card] and groups the tabs with
 * [SettingsWidgets.segmented].
 */
class VocabularyPage(private val activity: Activity, private val ui: SettingsWidgets) : AppPage {
    /**
     * A getter, so the palette is read from ui on every use rather than kept.
     */
    private val colors get() = ui.colors

    /** What the page is filtered to. */
    private var query = Vocabulary.Query()

    /** The signature of the table last shown, or null before the first fill. */
    private var shown: Triple<String, Long, Long>? = null

    /**
     * Loads the table afresh and compares language, seen and matched with what was last drawn; a
     * change that leaves all three equal is not reported. The load can also clear query.level as a
     * side effect.
     */
    override fun stale(): Boolean = load().run { Triple(language, seen, matched) } != shown

    override fun header(): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(ui.pageTitle(R.string.tab_vocabulary))

        // fillTools() returns early while this is null, so tools only fill on a fill that comes
        // after header().
        tools = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(12), 0, ui.dp(12), ui.dp(10))
        }
        addView(tools)
    }

    /**
     * Holder for the tabs and the search box, emptied and refilled on every fill.
     */
    private var tools: LinearLayout? = null

    /** The tabs and the search box — everything above the list, rebuilt from the same query. */
    private fun fillTools(vocabulary: Vocabulary) {
        val tools = tools ?: return
        tools.removeAllViews()
        // When the vocabulary is off, the whole tool row is hidden and left empty.
        tools.visibility = if (vocabulary.off) View.GONE else View.VISIBLE
        if (vocabulary.off) return

        // The field outlives the panel: it is detached first, since a view can have only one parent.
        (search.parent as? ViewGroup)?.removeView(search)
        tools.addView(search, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The selected tab is the filter's ordinal, and a tap maps its position back through the
        // same entries list, so labels and enum stay in step; the pick reloads and rebuilds this
        // control too.
        tools.addView(
            ui.segmented(Vocabulary.Filter.entries.map { filterLabel(it) }, query.filter.ordinal) { position ->
                reload(query.copy(filter = Vocabulary.Filter.entries[position]))
            },
            spaced(10),
        )
    }

    /**
     * The column is kept so that refill() can clear and redraw it later.
     */
    override fun build(): View = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }.also {
        column = it
        fill(it, load())
    }

    private var column: LinearLayout? = null

    private fun fill(column: LinearLayout, vocabulary: Vocabulary) {
        // Recorded before drawing, so stale() compares later loads with this table.
        shown = Triple(vocabulary.language, vocabulary.seen, vocabulary.matched)
        fillTools(vocabulary)

        if (vocabulary.off) {
            // When off, only the language row and a message are shown, with no chips or results.
            column.addView(languageRow(vocabulary), spaced(16))
            column.addView(messageCard(activity.getString(R.string.vocabulary_off)))
            return
        }

        if (vocabulary.levels.isNotEmpty()) {
            // The leading empty string stands for all levels: levels ["A1", "B1"] give options
            // ["", "A1", "B1"], so tapping position 2 sets level "B1" and the chip equal to
            // query.level is drawn selected.
            val options = listOf("") + vocabulary.levels
            column.addView(
                chips(options.map { (if (it.isEmpty()) activity.getString(R.string.vocabulary_all_levels) else it) to (it == query.level) }) { position ->
                    reload(query.copy(level = options[position]))
                },
                spaced(14),
            )
        }

        // A new holder on every fill, so reloadResults() always clears the one now on screen.
        results = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        fillResults(results!!, vocabulary)
        column.addView(results)
    }

    /** The words under the filters, and what they add up to. The only part a keystroke rebuilds. */
    private var results: LinearLayout? = null

    private fun fillResults(results: LinearLayout, vocabulary: Vocabulary) {
        // The top gap is 12 when level chips sit above the row and 16 when it is first.
        results.addView(languageRow(vocabulary), spaced(if (vocabulary.levels.isEmpty()) 16 else 12))

        // Words present are listed; seen of zero means nothing has been learned yet; otherwise
        // words exist but the filters exclude them all.
        if (vocabulary.words.isNotEmpty()) {
            results.addView(wordsCard(vocabulary.words))
        } else if (vocabulary.seen == 0L) {
            results.addView(messageCard(activity.getString(R.string.vocabulary_empty)))
        } else {
            results.addView(messageCard(activity.getString(R.string.vocabulary_no_match)))
        }

        // matched counts every match, while words holds only those loaded; for example, 500
        // matched with 200 loaded adds a note naming 200.
        if (vocabulary.matched > vocabulary.words.size) {
            results.addView(
                ui.text(activity.getString(R.string.vocabulary_truncated, vocabulary.words.size), 12f, colors.secondary).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, ui.dp(12), 0, 0)
                },
            )
        }
    }

    /** Filtering is the same screen with a different query, not a new page. */
    private fun reload(next: Vocabulary.Query) {
        // The query is set before loading, and the rebuild redraws tabs and chips so they reflect
        // it.
        query = next
        refill(load())
    }

    /** [Vocabulary.load] against the current query. */
    private fun load(): Vocabulary = Vocabulary.load(activity, query).let { loaded ->
        // A level the loaded language does not have is dropped rather than matching nothing.
        when {
            // A saved level is kept only if the loaded language lists it; otherwise the query
            // drops it and the table is loaded a second time, e.g. level "C2" after switching to a
            // language without it loads with level "".
            query.level.isEmpty() || loaded.levels.contains(query.level) -> loaded
            else -> {
                query = query.copy(level = "")
                Vocabulary.load(activity, query)
            }
        }
    }

    /** Rebuilds the whole column, tools included, from a freshly loaded table. */
    private fun refill(vocabulary: Vocabulary) {
        // Does nothing until build() has set the column.
        column?.run {
            removeAllViews()
            fill(this, vocabulary)
        }
    }

    /**
     * Bound to the main looper so the delayed search runs on the UI thread, where the views may be
     * changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable, so removeCallbacks() can cancel a pending search before a new one is
     * posted.
     */
    private val searchNow = Runnable { reloadResults() }

    /**
     * The search box, built once and moved into each rebuilt tool row. It applies as it is typed,
     * with a short delay so a fast word is filtered once rather than once per letter.
     */
    private val search: EditText by lazy {
        // Created on the first fillTools() and then reused across rebuilds, so the typed text and
        // focus survive a tab or chip change.
        EditText(activity).apply {
            setHint(R.string.vocabulary_search_hint)
            setHintTextColor(colors.faint)
            setTextColor(colors.text)
            textSize = 15f
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setBackground(ui.rounded(colors.fill, 10f))
            setPadding(ui.dp(14), ui.dp(9), ui.dp(14), ui.dp(9))
            // The search action only hides the keyboard and consumes the event; the search itself
            // is driven by the text watcher.
            setOnEditorActionListener { field, _, _ ->
                activity.getSystemService(InputMethodManager::class.java)
                    ?.hideSoftInputFromWindow(field.windowToken, 0)
                true
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(text: Editable?) {
                    val typed = text?.toString().orEmpty()
                    // Unchanged text schedules nothing.
                    if (typed == query.search) return
                    // The query takes the new text at once, so a tab picked before the delay ends
                    // already searches with it.
                    query = query.copy(search = typed)
                    // Each keystroke cancels the pending search and posts a new one, so "cat"
                    // typed quickly runs one search, 250 ms after the "t".
                    this@VocabularyPage.handler.removeCallbacks(searchNow)
                    this@VocabularyPage.handler.postDelayed(searchNow, SEARCH_DELAY_MS)
                }

                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
    }

    /**
     * Only the results rebuild on a keystroke — the tabs and the field are left where they are, so
     * the box keeps the keyboard and the cursor.
     *
     * It re-reads the table rather than filtering the last one shown.
     */
    private fun reloadResults() {
        // Only results is rebuilt, but matched can change with the search, so the signature is
        // refreshed too.
        val vocabulary = load()
        shown = Triple(vocabulary.language, vocabulary.seen, vocabulary.matched)

        // If no fill has created the results holder yet, nothing is drawn.
        results?.run {
            removeAllViews()
            fillResults(this, vocabulary)
        }
    }

    /**
     * A full-width, wrap-height layout whose top margin is the given dp converted to pixels.
     */
    private fun spaced(dp: Int) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = ui.dp(dp)
    }

    /**
     * An exhaustive when, so a new Filter entry must be given a label here before this compiles.
     */
    private fun filterLabel(filter: Vocabulary.Filter) = activity.getString(when (filter) {
        Vocabulary.Filter.ALL -> R.string.vocabulary_filter_all
        Vocabulary.Filter.FRESH -> R.string.vocabulary_filter_fresh
        Vocabulary.Filter.WEEK -> R.string.vocabulary_filter_week
        Vocabulary.Filter.KNOWN -> R.string.vocabulary_filter_known
    })

    /** What is learned against, and what is on show here. */
    private fun languageRow(vocabulary: Vocabulary) = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(ui.dp(16), 0, ui.dp(4), ui.dp(7))

        // Weight 1 lets the text take the spare width and pushes the language picker to the end of
        // the row.
        addView(
            ui.text(
                if (vocabulary.off) activity.getString(R.string.vocabulary_intro)
                else activity.getString(R.string.vocabulary_count, vocabulary.matched),
                13f, colors.secondary,
            ),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )

        addView(
            ui.text(SettingChoices.learningLanguageName(vocabulary.language) + " ⌄", 13f, colors.brand).apply {
                setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(4))
                // The language is captured when the row is built; a new pick rebuilds the row
                // through reload().
                setOnClickListener { pickLanguage(vocabulary.language) }
            },
        )
    }

    private fun pickLanguage(current: String) {
        val languages = SettingChoices.learningLanguages
        // If the current key is not in the list, the index is -1 and no item starts checked.
        AlertDialog.Builder(activity)
            .setTitle(R.string.learning_language_title)
            .setSingleChoiceItems(
                languages.map { it.label }.toTypedArray(),
                languages.indexOfFirst { it.key == current },
            ) { dialog, position ->
                dialog.dismiss()
                // Picking a language stores it, then reloads with a new query that keeps only the
                // search text, so filter and level return to their defaults.
                Settings.preferences(activity).edit().putString(Settings.KEY_LEARNING_LANGUAGE, languages[position].key).apply()
                reload(Vocabulary.Query(search = query.search))
            }
            .show()
    }

    /**
     * The scrollbar is hidden; each option is a label paired with whether it is selected.
     */
    private fun chips(options: List<Pair<String, Boolean>>, onPick: (Int) -> Unit) = HorizontalScrollView(activity).apply {
        isHorizontalScrollBarEnabled = false
        addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                options.forEachIndexed { index, (label, selected) ->
                    addView(
                        ui.text(label, 13.5f, if (selected) colors.brand else colors.text, bold = selected).apply {
                            background = ui.rounded(if (selected) colors.brandSoft else colors.surface, 16f)
                            setPadding(ui.dp(14), ui.dp(7), ui.dp(14), ui.dp(7))
                            // Tapping the chip that is already selected does nothing.
                            setOnClickListener { if (!selected) onPick(index) }
                        },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            // The gap goes only between chips, not before the first.
                            if (index > 0) marginStart = ui.dp(8)
                        },
                    )
                }
            },
        )
    }

    private fun messageCard(message: String): LinearLayout = ui.card(
        ui.text(message, 13.5f, colors.secondary).apply {
            gravity = Gravity.CENTER
            setPadding(ui.dp(24), ui.dp(36), ui.dp(24), ui.dp(36))
            setLineSpacing(0f, 1.3f)
        },
    )

    /**
     * Dividers go between rows only, never above the first.
     */
    private fun wordsCard(words: List<VocabularyWord>) = ui.card().apply {
        words.forEachIndexed { index, word ->
            if (index > 0) addView(ui.divider())
            addView(wordRow(word))
        }
    }

    /** Two lines: the word and its source, then how often it was seen and when last. */
    private fun wordRow(word: VocabularyWord) = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = ui.pressable()
        minimumHeight = ui.dp(60)
        setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(10))
        setOnClickListener { showWord(word) }

        addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL

                addView(
                    LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.BOTTOM
                        addView(ui.text(word.word, 17f, colors.text, bold = true))
                        if (word.source.isNotEmpty()) {
                            addView(
                                ui.text(word.source, 14f, colors.secondary).apply {
                                    maxLines = 1
                                    ellipsize = TextUtils.TruncateAt.END
                                    setPadding(ui.dp(8), 0, 0, ui.dp(1))
                                },
                            )
                        }
                    },
                )

                addView(
                    ui.text(
                        activity.getString(R.string.vocabulary_seen_times, word.seen) + " · " + word.last.drop(5),
                        12f, colors.secondary,
                    ).apply { setPadding(0, ui.dp(4), 0, 0) },
                )
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )

        if (word.level.isNotEmpty()) addView(tag(word.level, colors.secondary, colors.fill))
        // Known takes precedence over fresh, so a word with both flags is tagged as known.
        val (label, color) = when {
            word.known -> R.string.vocabulary_known to colors.brand
            word.fresh -> R.string.vocabulary_fresh to colors.fresh
            else -> R.string.vocabulary_familiar to colors.secondary
        }
        // The tag background keeps the status colour's RGB and replaces its alpha with 0x24, e.g.
        // 0xFF3366CC becomes 0x243366CC.
        addView(tag(label, color, color and 0x00FFFFFF or 0x24000000))
    }

    /**
     * Resolves the string resource, then delegates to the String overload.
     */
    private fun tag(label: Int, color: Int, background: Int) = tag(activity.getString(label), color, background)

    private fun tag(label: String, color: Int, background: Int) = ui.text(label, 12f, color).apply {
        this.background = ui.rounded(background, 10f)
        setPadding(ui.dp(8), ui.dp(3), ui.dp(8), ui.dp(3))
        // The params are set on the view itself because addView() is called without any, and they
        // give each tag a start gap.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = ui.dp(8)
        }
    }

    private fun showWord(word: VocabularyWord) {
        // Source and example appear only when non-empty and used only when above zero; the
        // paragraphs are joined by blank lines.
        val detail = buildList {
            if (word.source.isNotEmpty()) add(word.source)
            if (word.example.isNotEmpty()) add(activity.getString(R.string.vocabulary_example, word.example))
            add(
                listOf(
                    activity.getString(R.string.vocabulary_seen_times, word.seen),
                    activity.getString(R.string.vocabulary_commits, word.committed),
                    if (word.used > 0) activity.getString(R.string.vocabulary_used, word.used) else null,
                    activity.getString(R.string.vocabulary_last, word.last),
                ).filterNotNull().joinToString(" · "),
            )
        }.joinToString("\n\n")

        // The level, when present, is appended to the title after two spaces.
        AlertDialog.Builder(activity)
            .setTitle(if (word.level.isEmpty()) word.word else "${word.word}  ${word.level}")
            .setMessage(detail)
            .setPositiveButton(if (word.known) R.string.vocabulary_unmark else R.string.vocabulary_mark) { _, _ ->
                refill(Vocabulary.setKnown(activity, query, word.word, !word.known))
            }
            .setNeutralButton(R.string.vocabulary_remove) { _, _ -> confirmRemove(word) }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun confirmRemove(word: VocabularyWord) {
        // Removal needs this second confirmation; the table that Vocabulary.remove returns for the
        // current query redraws the whole column.
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.vocabulary_remove_confirm, word.word))
            .setPositiveButton(R.string.vocabulary_remove) { _, _ -> refill(Vocabulary.remove(activity, query, word.word)) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Holds the debounce delay used by the search box's text watcher.
     */
    companion object {
        /** Delay before a search runs after the last keystroke. */
        private const val SEARCH_DELAY_MS = 250L
    }
}
