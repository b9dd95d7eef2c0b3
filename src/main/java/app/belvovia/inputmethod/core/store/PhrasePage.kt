/*
 * One reply from the phrase store: its groups and its phrases.
 */
package app.belvovia.inputmethod.core.store

class PhrasePage(val groups: List<String>, val phrases: List<PhraseItem>)
