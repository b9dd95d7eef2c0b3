package app.belvovia.inputmethod.core.frame

/** One sense of a candidate. */
data class Sense(
    val pos: String?,
    val text: String,
    val reading: String?,
    val fresh: Boolean,
)
