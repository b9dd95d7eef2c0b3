/*
 * Holds one key's shuangpin initial and its space-separated finals text.
 */
package app.belvovia.inputmethod.core.store

class ShuangpinKeycap(val initial: String, val finals: String)
