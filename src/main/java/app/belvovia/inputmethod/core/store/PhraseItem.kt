/*
 * One quick phrase together with its position in the page it came from.
 */
package app.belvovia.inputmethod.core.store

class PhraseItem(val index: Int, val text: String, val group: String, val code: String)
