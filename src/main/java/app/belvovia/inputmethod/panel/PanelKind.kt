package app.belvovia.inputmethod.panel

/**
 * Passed to PanelActions.openPanel to choose which panel opens.
 */
enum class PanelKind {
    FUNCTIONS,
    /** 定制工具栏 — pick which tools sit on the toolbar, and their order. */
    TOOLBAR,
    KEYBOARDS,
    SYMBOLS,
    EMOJI,
    CANDIDATES,
    CLIPBOARD,
    PHRASES,
    PIECES, VOICE,
}
