package app.belvovia.inputmethod.core.store

/**
 * One built-in theme from the core's list.
 */
class ThemeChoice(val id: String, val name: String)
