/*
 * Lists the text size choices, each with a stored key, a scale factor and a label resource. of
 * maps a stored key back to a choice, and a null or unknown key such as "huge" falls back to
 * STANDARD at scale 1.0.
 */
package app.belvovia.inputmethod.theme

import app.belvovia.inputmethod.R

enum class TextSize(val key: String, val scale: Float, val label: Int) {
    SMALL("small", 0.88f, R.string.text_size_small),
    STANDARD("standard", 1.0f, R.string.text_size_standard),
    LARGE("large", 1.15f, R.string.text_size_large),
    LARGER("larger", 1.3f, R.string.text_size_larger);

    companion object {
        fun of(key: String?): TextSize = entries.firstOrNull { it.key == key } ?: STANDARD
    }
}
