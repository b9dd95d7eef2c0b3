package app.belvovia.inputmethod.core.frame

/**
 * One candidate with its senses. [cloud] and [contact] flag candidates that
 * came from the cloud and from contacts respectively.
 */
data class Candidate(
    val text: String,
    val senses: List<Sense>,
    val forgettable: Boolean = false,
    val cloud: Boolean = false,
    val contact: Boolean = false,
)
