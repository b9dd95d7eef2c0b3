/*
 * Runs the input method service: onCreate builds the Engine and the helpers that share it, and
 * onCreateInputView turns the saved settings into Composer fields and a fresh InputPanel, which
 * game mode may wrap. Key, candidate, toolbar and panel events mostly go straight to Composer.
 * Composer calls back through the Host members to draw the keyboard and candidates and to reach
 * the field. While a phrase editor or translate bar is open, the editor field takes over the
 * connection, key sending and the Enter label. Settings changes rebuild the whole view, unless the
 * write was wrapped in writeSettings.
 */
package app.belvovia.inputmethod.service

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.candidates.CandidateBarView
import app.belvovia.inputmethod.clipboard.ClipboardImageProvider
import app.belvovia.inputmethod.clipboard.ClipboardWatcher
import app.belvovia.inputmethod.clipboard.sync.ClipboardSync
import app.belvovia.inputmethod.clipboard.sync.NeonEdgeView
import app.belvovia.inputmethod.contacts.ContactsSync
import app.belvovia.inputmethod.core.AppLog
import app.belvovia.inputmethod.core.Engine
import app.belvovia.inputmethod.core.InputOptions
import app.belvovia.inputmethod.core.frame.Candidate
import app.belvovia.inputmethod.core.store.ClipboardStore
import app.belvovia.inputmethod.core.store.PhraseItem
import app.belvovia.inputmethod.core.store.PhraseRules
import app.belvovia.inputmethod.core.store.Shuangpin
import app.belvovia.inputmethod.keyboard.KeyboardView
import app.belvovia.inputmethod.keyboard.ShiftState
import app.belvovia.inputmethod.keyboard.layout.Key
import app.belvovia.inputmethod.keyboard.layout.KeyboardLayout
import app.belvovia.inputmethod.panel.PanelActions
import app.belvovia.inputmethod.panel.PanelKind
import app.belvovia.inputmethod.panel.VoicePanel
import app.belvovia.inputmethod.panel.clipboard.ClipboardPanel
import app.belvovia.inputmethod.panel.editor.FloatingEditor
import app.belvovia.inputmethod.panel.editor.PhraseEditor
import app.belvovia.inputmethod.service.input.Composer
import app.belvovia.inputmethod.service.input.Language
import app.belvovia.inputmethod.service.input.enterLabel
import app.belvovia.inputmethod.service.input.wantsDirectInput
import app.belvovia.inputmethod.service.input.wantsNumbers
import app.belvovia.inputmethod.service.input.wantsPlainPunctuation
import app.belvovia.inputmethod.service.input.wantsPrivacy
import app.belvovia.inputmethod.settings.BottomAction
import app.belvovia.inputmethod.settings.GameKeyboard
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.ToolbarTool
import app.belvovia.inputmethod.settings.home.MainActivity
import app.belvovia.inputmethod.settings.page.CloudSettingsActivity
import app.belvovia.inputmethod.settings.page.VoiceSettingsActivity
import app.belvovia.inputmethod.theme.Palette
import app.belvovia.inputmethod.translate.QuickTranslate
import app.belvovia.inputmethod.translate.TranslateBar
import app.belvovia.inputmethod.voice.VoiceInput

import org.json.JSONObject

/** The input method shell: Android lifecycle and wiring.
 *
 * Holds the [InputPanel] (keyboard view, candidate bar and panels) and delegates
 * composition/engine handling to [Composer], syncing to [ContactsSync], [CloudServices],
 * the [ClipboardWatcher], [ClipboardSync] (cloud clipboard), [VoiceInput] (speech) and
 * [QuickTranslate]. */
class BelvoviaInputMethodService : InputMethodService(), CandidateBarView.Listener,
    KeyboardView.Listener, Composer.Host, PanelActions, VoiceInput.Host, GameMode.Host {

    /**
     * One engine is handed to contacts, cloud, composer, quick translate and voice in onCreate,
     * and it is closed in onDestroy after they are stopped.
     */
    private lateinit var engine: Engine
    private lateinit var contacts: ContactsSync
    private lateinit var cloud: CloudServices
    private lateinit var composer: Composer
    private lateinit var voice: VoiceInput
    /**
     * Built when the field is initialised, before onCreate, with the service as both its context
     * and its host.
     */
    private val game = GameMode(this, this)
    private lateinit var quickTranslate: QuickTranslate
    /**
     * Null until the first onCreateInputView. Every use goes through ?., so calls made before then
     * are no-ops.
     */
    private var panel: InputPanel? = null
    /**
     * Non-null while a PhraseEditor or TranslateBar is shown. It then supplies the connection, the
     * key handling, the Enter label and the letters-only layout, and it blocks the editor action.
     */
    private var editor: FloatingEditor? = null
    /**
     * Null under the game keyboard, so sync events then draw nothing.
     */
    private var neon: NeonEdgeView? = null
    /**
     * Set by setToggle and setChoice before a settings write. onCreateInputView reopens this panel
     * once and then clears it.
     */
    private var reopenPanel: PanelKind? = null
    /**
     * Height percent read from Settings at the first drag event of a resize, kept until the drag
     * reports done.
     */
    private var resizeFrom: Int? = null
    // Set when onKeyDown consumed Back, so onKeyUp swallows it too.
    private var backConsumed = false

    /** Suppress our own [android.content.SharedPreferences] write callback: the keyboard
     * already knows the new value. */
    private var writingSettings = false

    /**
     * The try/finally resets the flag even if the block throws. Only listener callbacks that
     * arrive while the block runs are suppressed, and both callers in this class write with
     * commit() inside it.
     */
    override fun writeSettings(block: () -> Unit) {
        writingSettings = true
        try {
            block()
        } finally {
            writingSettings = false
        }
    }
    /**
     * Label taken from the app field's EditorInfo. When it is null, performVoiceAction does
     * nothing.
     */
    private var enterLabel: String? = null
    /**
     * The last composition passed to showComposition, kept so onExpand can fill the candidate
     * panel without asking the composer again.
     */
    private var shownPreedit = ""
    private var shownCandidates: List<Candidate> = emptyList()
    /**
     * Lazy, so the watcher is created on its first use in onCreate, which also sets onChanged
     * before starting it.
     */
    private val clipboardWatcher by lazy { ClipboardWatcher(this) }

    // Drives the neon edge line from clipboard sync events.
    private val syncListener = object : ClipboardSync.Listener {
        // The neon setting is read on every event, so toggling it takes effect without a rebuild.
        // Event types not listed here are ignored.
        override fun onSyncEvent(type: String, event: JSONObject) {
            val line = neon?.takeIf { ClipboardSync.neonEnabled(this@BelvoviaInputMethodService) }
            when (type) {
                "started" -> line?.start()
                "failed" -> line?.finish(false)
                "progress" -> line?.speed(event.optLong("speed"))
                "finished" -> {
                    // optLong yields 0 for a missing speed field on progress events. After a
                    // finished sync the clipboard panel is refreshed so it shows the synced
                    // entries.
                    line?.finish(true)
                    panel?.refreshClipboard()
                }
            }
        }
    }

    /** Settings changes rebuild the keyboard, except for writes made by the keyboard itself. */
    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        contacts.sync()
        // contacts.sync runs for every change, including the keyboard's own writes. Only the full
        // view rebuild is skipped while writingSettings is true.
        if (!writingSettings) setInputView(onCreateInputView())
    }

    override fun onCreate() {
        super.onCreate()
        AppLog.info("ime create")
        // The ready callback uses composer, cloud and contacts, which are assigned on the lines
        // right after the Engine is constructed.
        engine = Engine(this) {
            composer.onEngineReady()
            cloud.sync()
            cloud.syncVoice()
            contacts.sync()
        }
        // Composer must exist before restoreLanguages below. QuickTranslate gets a lambda so it
        // reads currentInputConnection on each use rather than once.
        contacts = ContactsSync(this, engine)
        cloud = CloudServices(this, engine)
        composer = Composer(engine, this)
        quickTranslate = QuickTranslate(engine) { currentInputConnection }
        voice = VoiceInput(this, engine, this)
        val saved = Settings.load(this)
        // Chinese and English are passed as the fallbacks to Language.of for the saved language
        // and partner.
        composer.restoreLanguages(Language.of(saved.language, Language.CHINESE), Language.of(saved.partner, Language.ENGLISH))
        // Watch our own SharedPreferences.
        Settings.preferences(this).registerOnSharedPreferenceChangeListener(settingsListener)
        // Cloud, the clipboard watcher and clipboard sync are started once per service and torn
        // down in onDestroy.
        cloud.start()
        clipboardWatcher.onChanged = { panel?.refreshClipboard() }
        clipboardWatcher.start()
        ClipboardSync.addListener(syncListener)
        ClipboardSync.apply(this)
    }

    override fun onDestroy() {
        AppLog.info("ime destroy")
        // Helpers are stopped and both listeners unregistered before engine.close, so nothing
        // registered here still holds the engine when it closes.
        clipboardWatcher.stop()
        contacts.stop()
        ClipboardSync.removeListener(syncListener)
        Settings.preferences(this).unregisterOnSharedPreferenceChangeListener(settingsListener)
        cloud.stop()
        engine.close()
        super.onDestroy()
    }

    override fun onCreateInputView(): View {
        // The previous panel, which may be hosting voice, is about to be replaced, so any voice
        // session is cancelled first.
        voice.cancel()
        val gamePackage = game.target()
        AppLog.info("create input view" + if (gamePackage != null) " (game keyboard)" else "")
        val gameSettings = if (gamePackage != null) GameKeyboard.load(this) else null
        var settings = Settings.load(this)
        // Under the game keyboard, its size preset replaces the height percent and the arrangement
        // is forced to STANDARD. For example, a game size with heightPercent 35 gives a 35 percent
        // keyboard whatever the main setting says.
        if (gameSettings != null) settings = settings.copy(heightPercent = gameSettings.size.heightPercent, arrangement = Settings.Arrangement.STANDARD)
        composer.layout = settings.layout
        composer.traditional = settings.traditional
        composer.keepChinese = settings.keepChinese
        composer.shuangpinScheme = settings.shuangpinScheme
        composer.shuangpinRawPreedit = settings.shuangpinRawPreedit
        composer.wubiMixed = settings.wubiMixed
        composer.options = settings.inputOptions
            // The game keyboard can turn the glosses off.
            .let { if (gameSettings != null && !gameSettings.glosses) it.copy(learningLanguage = InputOptions.LEARNING_OFF) else it }
        composer.englishCandidates = settings.englishCandidates
        // Appearance and composer fields are all set before applyScheme, so the scheme sees the
        // new layout and options.
        engine.setAppearance(settings.theme, settings.textSize.scale)
        cloud.sync(settings)
        composer.applyScheme()
        val created = InputPanel(this, settings, this, { highlighted, dark, visibleWidth ->
            engine.renderStrip(highlighted, dark, visibleWidth)
        }, this, this, this::onBottomAction, gamePackage != null)
        // Panel is assigned before showKeyboard, which reads this.panel and would otherwise return
        // early.
        panel = created
        showKeyboard()
        showSideItems(emptyList())
        val reopen = reopenPanel
        if (reopen != null) created.open(reopen)
        reopenPanel = null
        // The game keyboard wraps the panel and has no neon line.
        game.wrap(gamePackage, settings, gameSettings, created.view)?.let {
            neon = null
            return it
        }
        val line = NeonEdgeView(this).also { neon = it }
        created.addOverlay(line)
        return created.view
    }

    // No fullscreen extract mode while the game keyboard is up.
    override fun onEvaluateFullscreenMode(): Boolean =
        game.target() == null && super.onEvaluateFullscreenMode()

    // The game mode decides the touchable region.
    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)
        // The decor view height is passed, or null when no window exists yet.
        game.computeInsets(outInsets, window?.window?.decorView?.height)
    }

    override val editorPackage: String? get() = currentInputEditorInfo?.packageName

    override fun rebuild() {
        // Closing the panel first cancels voice or leaves single-character mode before the view is
        // replaced. Fullscreen is re-evaluated because game mode disables it.
        closePanel()
        setInputView(onCreateInputView())
        updateFullscreenMode()
    }

    override fun hide() = onHideKeyboard()

    override val gameKeyboard: Boolean? get() = game.enabledHere

    override fun toggleGameKeyboard() = game.toggle()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setInputView(onCreateInputView())  // reload dimens + rebuild the panel for the new orientation
    }

    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // These flags come from the new field's EditorInfo each time input starts, and the
        // keyboard's Enter label is refreshed if a panel exists.
        composer.directInput = attribute.wantsDirectInput()
        composer.plainPunctuation = attribute.wantsPlainPunctuation()
        composer.privateInput = attribute.wantsPrivacy()
        enterLabel = attribute.enterLabel()
        panel?.keyboard?.enterLabel = enterLabel
        // A restarted field keeps its composition if the composer can resume it; otherwise it is dropped.
        if (!(restarting && composer.resume())) composer.abandon()
        // Runs after the composition is resumed or dropped, so a numeric field opens on the
        // numbers page.
        if (attribute.wantsNumbers()) composer.showNumbers()
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        AppLog.info(
            "start input view: ${info.packageName}, inputType 0x${Integer.toHexString(info.inputType)}, " +
                "imeOptions 0x${Integer.toHexString(info.imeOptions)}, restarting $restarting"
        )
        // Recorded before the target check below, so this app is already known to game mode when
        // the check runs.
        game.rememberLandscapeApp(info.packageName)
        // Rebuild the whole input view when the panel is stale or the game target changed.
        if (panel?.stale() == true || game.target() != game.packageName) {
            setInputView(onCreateInputView())
            updateFullscreenMode()
        }
        // Each time the view starts, the cloud settings are synced again, contacts are retried if
        // empty, the clipboard is captured and clipboard sync is re-applied and notified.
        cloud.sync()
        contacts.retryIfEmpty()
        clipboardWatcher.capture()
        ClipboardSync.apply(this)
        ClipboardSync.changed()
    }

    override fun onEvaluateInputViewShown(): Boolean {
        // Only logs when the view is hidden, recording the hardware keyboard state. The result is
        // never changed.
        val shown = super.onEvaluateInputViewShown()
        if (!shown) {
            val config = resources.configuration
            AppLog.warn("input view not shown: keyboard ${config.keyboard}, hardKeyboardHidden ${config.hardKeyboardHidden}")
        }
        return shown
    }

    override fun onWindowShown() {
        super.onWindowShown()
        AppLog.info("window shown")
    }

    override fun onWindowHidden() {
        super.onWindowHidden()
        AppLog.info("window hidden")
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        // Order matters. Voice is cancelled, then any editor is closed (which restores metering
        // and direct input), then the panel, and finally the composition is dropped.
        voice.cancel()
        closeEditor()
        panel?.close()
        composer.abandon()
    }

    // Don't let a cursor move leave stale composing text at the old spot.
    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int,
                                   newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // Skipped while a floating editor is open, since each editor reports its own cursor moves
        // through onCursorMoved.
        if (editor == null) {
            // For example, with a composing region ending at 6, a cursor at 6..6 is left alone,
            // but a cursor at 2..2 or a selection 4..6 calls onCursorMovedAway.
            if (candidatesEnd != -1 && !(newSelStart == candidatesEnd && newSelEnd == candidatesEnd)) composer.onCursorMovedAway()
            // No composing region and no selection: refresh the completions.
            if (candidatesEnd == -1 && newSelStart == newSelEnd) composer.refreshCompletions()
        }
    }

    // An open floating editor lends the composer its own connection.
    override val connection: InputConnection? get() = editor?.connection ?: currentInputConnection

    /**
     * Reads OFF when there is no panel, and writes are dropped until one exists.
     */
    override var shift: ShiftState
        get() = panel?.keyboard?.shift ?: ShiftState.OFF
        set(value) { panel?.keyboard?.shift = value }

    override fun sendKey(keyCode: Int) {
        // With no editor, the key goes to the app as a down/up pair. With an editor, its onKey
        // handles the key, and the fallback runs only if that call yields null.
        editor?.onKey(keyCode) ?: sendDownUpKeyEvents(keyCode)
    }

    override fun performEditorAction(): Boolean =
        editor == null && sendDefaultEditorAction(true)

    // Remember the composition so the candidate panel can show it when expanded.
    override fun showComposition(preedit: String, candidates: List<Candidate>) {
        shownPreedit = preedit
        shownCandidates = candidates
        panel?.bar?.show(preedit, candidates)
        // Keeps an open candidate panel in step with the bar, closing it when the list becomes
        // empty.
        if (panel?.openPanel == PanelKind.CANDIDATES) {
            if (candidates.isEmpty()) closePanel() else panel?.showCandidates(preedit, candidates, composer.singleChars)
        }
    }

    // Expand the bar into the candidate panel.
    override fun onExpand() {
        openPanel(PanelKind.CANDIDATES)
        // Uses the cached composition, since the composer is not asked again here.
        panel?.showCandidates(shownPreedit, shownCandidates, composer.singleChars)
    }

    override fun selectCandidate(index: Int) = composer.select(index)

    override fun toggleSingleChars() = composer.toggleSingleChars()

    override fun clearComposition() = composer.onKey(Key.Clear)

    // ----- the main keyboard surface -----

    override fun showKeyboard() {
        // Rows are chosen in this order: the numbers page, the symbols page, a letters-only
        // editor, nine-key, zhuyin, shuangpin, then qwerty. For example, a nine-key user on the
        // symbols page gets the symbol rows.
        val panel = this.panel ?: return
        val keyboard = panel.keyboard
        val settings = panel.settings
        keyboard.chinese = composer.chinese
        keyboard.languageLabel = composer.language.key
        keyboard.languageHint = composer.partner.key
        keyboard.languageChoices = Language.entries.map { it.title }
        keyboard.languageChoice = composer.language.ordinal
        // The Enter label prefers the open editor's label over the app field's label.
        keyboard.enterLabel = editor?.enterLabel ?: enterLabel
        val fullWidth = composer.options.fullWidthPunctuation
        // Swipe typing is on only on the letters page, either in a letters-only editor or in
        // layouts that none of the nine-key, zhuyin, shuangpin, wubi and Japanese flags claim.
        keyboard.swipeLayout = composer.page == Composer.Page.LETTERS && (editor?.lettersOnly == true ||
            (!composer.nineKey && !composer.zhuyin && !composer.shuangpin && !composer.wubi && !composer.japanese))
        when {
            composer.page == Composer.Page.NUMBERS -> keyboard.setRows(KeyboardLayout.numbers(), true)
            composer.page == Composer.Page.SYMBOLS -> keyboard.setRows(KeyboardLayout.symbols(composer.chinese, fullWidth))
            editor?.lettersOnly == true -> keyboard.setRows(KeyboardLayout.qwerty(false))
            composer.nineKey -> keyboard.setRows(KeyboardLayout.nineKey(), true)
            composer.zhuyin -> keyboard.setRows(KeyboardLayout.zhuyin(fullWidth))
            composer.shuangpin -> keyboard.setRows(KeyboardLayout.shuangpin(Shuangpin.keycaps(composer.shuangpinScheme), composer.shuangpinScheme, fullWidth, settings.shuangpinHints))
            else -> keyboard.setRows(KeyboardLayout.qwerty(composer.chinese, composer.japanese, fullWidth))
        }
        // Each re-layout drops any pinyin side choices and returns to the default side column.
        showSideItems(emptyList())
    }

    override fun showSideItems(pinyinChoices: List<String>) {
        val keyboard = panel?.keyboard ?: return
        // The numbers page always shows NUMBER_SIDE. Otherwise pinyin choices are shown, or side
        // punctuation when the list is empty.
        keyboard.sideItems = if (composer.page == Composer.Page.NUMBERS) {
            KeyboardLayout.NUMBER_SIDE
        } else pinyinChoices.ifEmpty { KeyboardLayout.sidePunctuation(composer.options.fullWidthPunctuation) }
    }

    override fun onKey(key: Key) = composer.onKey(key)

    override fun onKeyChoice(text: String) = composer.onKeyChoice(text)

    /**
     * The index comes from languageChoices, which showKeyboard builds from Language.entries in the
     * same order.
     */
    override fun onLanguageChoice(index: Int) = composer.chooseLanguage(Language.entries[index])

    override fun onLanguageChanged() {
        // Our own write must not rebuild the keyboard.
        writeSettings {
            // commit() runs inside writeSettings, so the change listener sees the flag set and
            // skips the rebuild. showKeyboard then redraws only the labels and rows.
            Settings.preferences(this).edit()
                .putString(Settings.KEY_LANGUAGE, composer.language.name)
                .putString(Settings.KEY_PARTNER, composer.partner.name)
                .commit()
        }
        showKeyboard()
    }

    override fun onCursorMove(steps: Int) = composer.moveCursor(steps)

    override fun onSideItem(item: String) = composer.onSideItem(item)

    override fun onSelect(index: Int) = composer.select(index)

    override fun onMoveCaret(index: Int) = composer.moveCaret(index)

    override fun onSelectTranslation(index: Int, sense: Int) = composer.selectTranslation(index, sense)

    override fun onForget(index: Int) = composer.forget(index)

    override fun showNotice(text: String) = toast(text)

    override fun openSymbolPanel() = openPanel(PanelKind.SYMBOLS)

    // ----- Toolbar routing: expanded-panel kinds vs direct behaviours. -----

    override fun onToolbar(tool: ToolbarTool) {
        // The when covers each ToolbarTool with no else branch, so a new tool fails to compile
        // until it is routed here.
        when (tool) {
            ToolbarTool.EMOJI -> openPanel(PanelKind.EMOJI)
            ToolbarTool.KEYBOARDS -> openPanel(PanelKind.KEYBOARDS)
            ToolbarTool.VOICE -> voiceInput()
            ToolbarTool.SYMBOLS -> openPanel(PanelKind.SYMBOLS)
            ToolbarTool.CLIPBOARD -> clipboard()
            ToolbarTool.TRANSLATE -> toggleTranslate()
            ToolbarTool.RESIZE -> startResize()
            ToolbarTool.PHRASES -> openPanel(PanelKind.PHRASES)
            ToolbarTool.SWITCH_INPUT_METHOD -> switchInputMethod()
            ToolbarTool.SETTINGS -> openSettings()
        }
    }

    override fun openFunctions() = openPanel(PanelKind.FUNCTIONS)

    override fun openPanel(kind: PanelKind) {
        panel?.open(kind)
    }

    // Close the open panel without touching the composition.
    override fun closePanel() {
        // An active voice session is cancelled instead of closing the panel.
        if (voice.active) {
            voice.cancel()
            return
        }
        // Captured before close, because close clears openPanel.
        val wasSingles = panel?.openPanel == PanelKind.CANDIDATES
        panel?.close()
        // Leaving the candidate panel turns single-character mode off again.
        if (wasSingles && composer.singleChars) composer.toggleSingleChars()
    }

    // ----- PanelActions -----

    override fun commitText(text: String) = composer.commitPanelText(text)

    override fun deleteBackward() = composer.onKey(Key.Backspace)

    override fun startResize() {
        // Any open panel is closed so the bar's resize grip is on view. Dragging then arrives
        // through onResizeDrag.
        closePanel()
        panel?.bar?.startResize()
    }

    override fun switchInputMethod() = getSystemService(InputMethodManager::class.java).showInputMethodPicker()

    override fun chooseLayout(layout: Settings.Layout) {
        closePanel()
        // The layout is written with apply() outside writeSettings, so the change listener
        // rebuilds the view with the new layout.
        composer.chooseLanguage(Language.CHINESE)
        Settings.preferences(this).edit().putString(Settings.KEY_LAYOUT, layout.name).apply()
    }

    override fun chooseEnglish() { closePanel(); composer.chooseLanguage(Language.ENGLISH) }
    override fun chooseJapanese() { closePanel(); composer.chooseLanguage(Language.JAPANESE) }

    /**
     * English means neither Chinese nor Japanese is active.
     */
    override val english: Boolean get() = !composer.chinese && !composer.japanese
    override val japanese: Boolean get() = composer.japanese

    // Remember the open panel so the rebuild after the settings change reopens it.
    override fun setToggle(key: String, on: Boolean) {
        reopenPanel = panel?.openPanel
        Settings.preferences(this).edit().putBoolean(key, on).apply()
    }

    override fun setChoice(key: String, value: String) {
        // As with setToggle, the write goes through the change listener, and the rebuilt view
        // reopens the recorded panel.
        reopenPanel = panel?.openPanel
        Settings.preferences(this).edit().putString(key, value).apply()
    }

    // Back while a panel is open closes the panel instead of reaching the app.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // repeatCount 0 limits this to the first down event, so a held Back does not close panels
        // repeatedly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0 && panel?.openPanel != null) {
            closePanel()
            backConsumed = true
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Swallows the matching up event once, then clears the flag so later Back presses reach
        // the app.
        if (keyCode == KeyEvent.KEYCODE_BACK && backConsumed) { backConsumed = false; return true }
        return super.onKeyUp(keyCode, event)
    }

    // Launched from an IME, the activity needs a task of its own.
    override fun openSettings() = startActivity(
        Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    )

    /**
     * Flag 0 asks the system to hide the input window with no extra hide flags.
     */
    private fun onHideKeyboard() = requestHideSelf(0)

    /**
     * Passed into InputPanel as the handler for its bottom-row action.
     */
    private fun onBottomAction(action: BottomAction) {
        when (action) {
            BottomAction.SWITCH_INPUT_METHOD -> switchInputMethod()
            BottomAction.VOICE -> voiceInput()
            BottomAction.CLIPBOARD -> clipboard()
            BottomAction.HIDE_KEYBOARD -> onHideKeyboard()
            BottomAction.NONE -> {}
        }
    }

    private fun clipboard() = openPanel(PanelKind.CLIPBOARD)

    /**
     * Settings are loaded on every read, so the limit follows setting changes without a rebuild.
     */
    override val clipboardLimit: Int get() = Settings.load(this).clipboardLimit

    /**
     * The elvis turns a missing panel into Unit so the override still returns Unit.
     */
    override fun openPieces(text: String) = panel?.open(PanelKind.PIECES, text) ?: Unit

    override fun textPieces(text: String): List<String> = engine.textPieces(text)

    /**
     * Phrases are reloaded from the user directory of ClipboardStore after each add or edit.
     */
    override fun phrasesChanged() = engine.reloadPhrases(ClipboardStore.userDir(this))

    override fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    override fun voiceNeedsSetup() = needsSetup(getString(R.string.voice_needs_setup), VoiceSettingsActivity::class.java)

    // Show the message as a notice on the bar that opens the setup page, or as a toast without a bar.
    private fun needsSetup(message: String, page: Class<*>) {
        val bar = panel?.bar
        // Without a bar, the message can only be a toast. Otherwise panels are closed so the bar's
        // notice is visible, and tapping it opens the page in a new task.
        if (bar == null) { toast(message); return }
        closePanel()
        bar.showNotice(message) { startActivity(Intent(this, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    // Put text into the app's field as composing text.
    override fun composeText(text: String) {
        // A new cursor position of 1 places the cursor just after the composing text.
        currentInputConnection?.setComposingText(text, 1)
    }

    // Mark the composing text finished without re-typing it.
    override fun finishComposeText() {
        currentInputConnection?.finishComposingText()
    }

    override fun copyToClipboard(text: String) {
        getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("青简", text))
        toast("已复制")
    }

    // Commit an image into the host as rich content when the field accepts its type;
    // otherwise put it on the clipboard for the user to paste.
    override fun commitImage(path: String) {
        val uri = ClipboardImageProvider.uriOf(path)
        val mime = ClipboardImageProvider.mimeOf(path)
        val accepts = currentInputEditorInfo?.contentMimeTypes.orEmpty()
            .any { ClipDescription.compareMimeTypes(mime, it) }
        val editor = currentInputConnection
        if (accepts && editor != null && editor.commitContent(
                InputContentInfo(uri, ClipDescription("图片", arrayOf(mime)), null),
                InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)
        ) return
        // Reached when the field lists no matching type, has no connection, or commitContent
        // returns false. The image URI then goes on the clipboard instead.
        val manager = getSystemService(ClipboardManager::class.java)
        manager?.setPrimaryClip(ClipData.newUri(contentResolver, "图片", uri))
        toast("这里不能直接发图片，已放进剪贴板，长按输入框粘贴")
    }

    override fun editPhrase(phrase: PhraseItem?, group: String) {
        // Any earlier editor, panel and composition are cleared first, so only one editor exists
        // at a time.
        closeEditor()
        closePanel()
        composer.abandon()
        val groups = ClipboardStore.phrases(this).groups
        // A preset group missing from the store is appended. For example, groups A and B with
        // group C give A, B, C.
        val allGroups = if (group in groups) groups else groups + group
        editor = PhraseEditor(
            context = this, palette = Palette.of(this),
            groups = allGroups, phrase = phrase,
            group = group,
            // The group an add actually lived in becomes the next add's preset.
            onDone = { text, filed, shortcut ->
                if (phrase == null) ClipboardStore.addPhrase(this, text, filed, shortcut)
                else ClipboardStore.updatePhrase(this, phrase.index, text, filed, shortcut)
                if (text.isNotBlank()) ClipboardPanel.lastGroup = filed.trim().ifEmpty { PhraseRules.defaultGroup }
                phrasesChanged()
                closeEditor()
                openPanel(PanelKind.PHRASES)
            },
            onCancel = {
                closeEditor()
                openPanel(PanelKind.PHRASES)
            },
            onFocusCode = { on ->
                composer.abandon()
                // Numbers when asked for, otherwise whatever the app's field wants.
                composer.directInput = on ||
                    currentInputEditorInfo?.let(EditorInfo::wantsDirectInput) == true
                showKeyboard()
            },
            onCursorMoved = composer::onCursorMovedAway,
        ).also {
            // Metering is turned off while an editor is open. closeEditor turns it back on.
            engine.setMetered(false)
            editor = it
            panel?.showEditor(it)
        }
    }

    // Edit a clipboard entry in the floating editor.
    override fun editClip(index: Int, text: String) {
        // onDone rewrites the entry at index, passing both the old and the edited text plus the
        // clipboard limit, then notifies ClipboardSync before returning to the clipboard panel.
        closeEditor()
        closePanel()
        composer.abandon()
        editor = PhraseEditor(
            context = this, palette = Palette.of(this),
            groups = emptyList(), phrase = null, group = "",
            onDone = { edited, _, _ ->
                ClipboardStore.edit(this, index, text, edited, clipboardLimit)
                ClipboardSync.changed()
                closeEditor()
                openPanel(PanelKind.CLIPBOARD)
            },
            onCancel = {
                closeEditor()
                openPanel(PanelKind.CLIPBOARD)
            },
            onFocusCode = { },
            clip = text,
            onCursorMoved = composer::onCursorMovedAway,
        ).also {
            engine.setMetered(false)
            editor = it
            panel?.showEditor(it)
        }
    }

    // Toggle the translate bar above the keyboard; it needs the cloud set up first.
    private fun toggleTranslate() {
        // A second press while the bar is open just closes it.
        if (editor is TranslateBar) { closeEditor(); return }
        // A false result from cloud.sync with translate set means translation is unavailable, and
        // a notice is shown that leads to the cloud settings page.
        if (!cloud.sync(translate = true)) {
            needsSetup(getString(R.string.translate_needs_setup), CloudSettingsActivity::class.java)
            return
        }
        closeEditor()
        closePanel()
        composer.abandon()
        // QuickTranslate receives the bar so it can write results into it. finish and discard are
        // called when the bar closes or is cancelled.
        editor = TranslateBar(this, Palette.of(this), "英", quickTranslate::onSource,
            onConfirm = { closeEditor() },
            onCancel = { quickTranslate.discard(); closeEditor() },
            onCursorMoved = composer::onCursorMovedAway)
            .also { quickTranslate.bar = it; engine.setMetered(false); editor = it; panel?.showEditor(it) }
        // Redraws the keyboard so the bar's Enter label and layout take effect.
        showKeyboard()
    }

    // Tear the editor down and hand the keyboard back to the app's field.
    private fun closeEditor() {
        val open = editor ?: return
        // QuickTranslate is finished before the editor reference is dropped.
        if (open is TranslateBar) quickTranslate.finish()
        composer.abandon()
        engine.setMetered(true)
        editor = null
        // Direct input is recomputed from the app's field, because the phrase editor's onFocusCode
        // may have changed it.
        composer.directInput = currentInputEditorInfo?.let(EditorInfo::wantsDirectInput) == true
        panel?.showEditor(null)
        showKeyboard()
    }

    // ----- VoiceInput.Host -----

    // Tap turns voice on; long-press holds it with the finger.
    private fun voiceInput() { voice.start(holding = false) }
    /**
     * Returns whether voice started, so the caller can decide whether to track the hold.
     */
    override fun onVoiceHold(): Boolean = voice.start(holding = true)
    override fun onVoiceDrag(screenX: Float, screenY: Float) = voice.drag(screenX, screenY)
    override fun onVoiceRelease(cancel: Boolean) = voice.release(cancel)

    override fun onSwipe(input: String) = composer.onSwipe(input)

    /**
     * Backspace press and clear-before go straight to the composer.
     */
    override fun onBackspaceDown() = composer.onBackspaceDown()
    override fun onClearBefore() = composer.clearBefore()

    /** Replace the keyboard with the voice panel, or null when there is no panel to host it.
     * The action key reads like the field's Enter key. */
    override fun openVoicePanel(actions: VoicePanel.Actions): VoicePanel? {
        val panel = this.panel ?: return null
        // The action key label is taken from the editor, then the field, then the voice_done
        // string.
        return panel.openVoice(editor?.enterLabel ?: enterLabel ?: getString(R.string.voice_done), actions)
    }

    override fun hideKeyboard() = onHideKeyboard()

    /**
     * The elvis turns a missing panel into Unit.
     */
    override fun closeVoicePanel() = panel?.close() ?: Unit

    override fun prepareVoice() = composer.prepareVoice()

    /** Live hypothesis as composing text: a correction replaces the line. The field is
     * resolved per call, since an editor can open or close while words are coming. */
    override fun composeVoice(text: String) {
        // The connection is resolved per call, so the editor's field is used when one is open.
        val connection = connection ?: return
        connection.setComposingText(text, 1)
        // An empty hypothesis clears the composing text and ends composing, leaving nothing
        // behind.
        if (text.isEmpty()) connection.finishComposingText()
    }

    override fun commitVoice(text: String) = composer.commitVoice(text)

    /** Enter from the voice panel: the app field's default editor action, never inside a floating editor. */
    override fun performVoiceAction() {
        // The app's action runs only when the field supplied an Enter label.
        if (editor != null) return
        if (enterLabel != null) performEditorAction()
    }

    // Drag the resize grip from the bar; commit on release.
    override fun onResizeDrag(deltaPx: Float, done: Boolean) {
        val keyboard = panel?.keyboard ?: return
        // The start height is read once per drag. For example, a start of 40, a delta of 60 px and
        // a baseHeight of 300 give 40 + 20 = 60, clamped to the range HEIGHT_MIN to HEIGHT_MAX.
        val start = resizeFrom ?: Settings.load(this).heightPercent.also { resizeFrom = it }
        val percent = (start + deltaPx / keyboard.baseHeight * 100).toInt().coerceIn(Settings.HEIGHT_MIN, Settings.HEIGHT_MAX)
        keyboard.heightPercent = percent
        // Intermediate heights only change the keyboard. The final value is committed inside
        // writeSettings, so no rebuild follows, and resizeFrom is cleared for the next drag.
        if (done) {
            resizeFrom = null
            writeSettings { Settings.preferences(this).edit().putInt(Settings.KEY_HEIGHT, percent).commit() }
        }
    }
}
