package app.belvovia.inputmethod.panel

import app.belvovia.inputmethod.core.store.PhraseItem
import app.belvovia.inputmethod.settings.Settings

/**
 * What panels can ask of the keyboard around them.
 *
 * Panels ask for things — commit this text, open that panel, switch to
 * English — and the keyboard decides how.
 */
interface PanelActions {

    val gameKeyboard: Boolean?

    fun toggleGameKeyboard()

    fun switchInputMethod()

    fun phrasesChanged()

    fun commitText(text: String)

    /** Commits the image at [path]. */
    fun commitImage(path: String)

    fun deleteBackward()

    fun composeText(text: String)

    fun finishComposeText()

    fun selectCandidate(index: Int)

    /** Opens the pieces panel for [text]. */
    fun openPieces(text: String)

    /** Splits [text] into its pieces. */
    fun textPieces(text: String): List<String>

    /** Replaces the clipboard entry at [index] with [text]. */
    fun editClip(index: Int, text: String)

    /** Saves or edits a phrase in [group]. */
    fun editPhrase(phrase: PhraseItem?, group: String)

    /** 只显示单个汉字. */
    fun toggleSingleChars()

    fun clearComposition()

    fun copyToClipboard(text: String)

    fun chooseLayout(layout: Settings.Layout)

    fun chooseEnglish()

    val english: Boolean

    fun chooseJapanese()

    val japanese: Boolean

    fun openPanel(kind: PanelKind)

    /**
     * ToolbarPanel calls this before setChoice, so its choice is stored after the panel has
     * closed.
     */
    fun closePanel()

    fun openSettings()

    /**
     * Stores a setting by key. ToolbarPanel passes Settings.KEY_TOOLBAR with ToolbarTool.format of its list,
     * and only when the list changed.
     */
    fun setChoice(key: String, value: String)

    /** Most clipboard entries to keep. */
    val clipboardLimit: Int

    fun setToggle(key: String, on: Boolean)

    fun toast(message: String)

    /** Starts resizing the keyboard. */
    fun startResize()
}
