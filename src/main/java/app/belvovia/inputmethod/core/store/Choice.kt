package app.belvovia.inputmethod.core.store

/**
 * One option of a settings selector: the stored key and the label shown for it.
 */
class Choice(val key: String, val label: String)

/**
 * A shuangpin scheme has the same shape as any other choice.
 */
typealias ShuangpinChoice = Choice
