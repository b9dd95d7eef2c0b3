/*
 * One clipboard entry: its text and an optional image reference.
 */
package app.belvovia.inputmethod.core.store

class ClipItem(val text: String, val image: String?)
