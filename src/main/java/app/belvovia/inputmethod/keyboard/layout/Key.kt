package app.belvovia.inputmethod.keyboard.layout

/**
 * One key on the keyboard.
 *
 * [label] is the key's display string; [weight] is the key width multiplier (default 1.0).
 */
sealed class Key(val label: String, val weight: Float = 1f) {
    /** Characters reachable from this key; empty when the key has no flick choices. */
    open val choices: List<String> get() = emptyList()

    /** The initially-active choice, or null when [initialChoice] is out of range. */
    val flick: String? get() = choices.getOrNull(initialChoice)

    /** Keys (shift / delete / mode switches) read differently from letters. */
    val functional: Boolean
        get() = this is Shift || this is Backspace || this is Symbols ||
            this is SymbolPage || this is NumberPage || this is Letters ||
            this is Language || this is Clear || (this is Digit && digit == '1')

    /** Supports the preview popup (letters, zhuyin, single-width text keys). */
    val poppable: Boolean get() = this is Letter || this is Zhuyin || (this is Text && weight == 1f)

    /** Index into [choices] of the initially-active choice. */
    open val initialChoice: Int get() = 0

    /** Backspace. */
    data object Backspace : Key("", 1.5f)

    /** Clear the composing input (重输). */
    data object Clear : Key("重输", 1.5f)

    /**
     * A digit key. [choices] = lowercase letters, then the digit, then [letters] as given;
     * the '1' key carries a fixed symbol set instead.
     */
    class Digit(val digit: Char, val letters: String) : Key(letters, 2.3333333f) {
        /**
         * Rebuilt on every read. For example, Digit('2', "ABC") gives [a, b, c, 2, A, B, C], so
         * initialChoice is 3. With empty letters the list is just the digit, at index 0. The '1'
         * key ignores letters, and its "1" sits at index 0.
         */
        override val choices: List<String>
            get() = if (digit == '1') listOf("1", "@", "-", "_", "/")
                    else letters.lowercase().map { it.toString() } + digit.toString() + letters.map { it.toString() }

        /** The digit itself is initially active. */
        override val initialChoice: Int get() = choices.indexOf(digit.toString()).coerceAtLeast(0)
    }

    /** Enter. */
    class Enter(weight: Float = 1.75f) : Key("", weight)

    /** 中 — language toggle. */
    data object Language : Key("中", 1f)

    /** A letter. [hint] is the middle flick choice; [initial]/[finals] are its zhuyin parts. */
    class Letter(
        val char: Char,
        val hint: String = "",
        val initial: String = "",
        val finals: String = "",
        weight: Float = 1f,
        val flickShift: Boolean = false,
    ) : Key(char.toString(), weight) {
        /** [upper case, hint, lower case], or nothing when there is no hint. */
        override val choices: List<String>
            get() = if (hint.isEmpty()) emptyList()
                    else listOf(char.uppercase(), hint, char.toString())

        /**
         * Index 1 is the hint in [upper, hint, lower]. When hint is empty, choices is empty, so
         * flick returns null instead of throwing.
         */
        override val initialChoice: Int get() = 1
    }

    /** Back to the letters page. */
    class Letters(label: String, weight: Float = 1f) : Key(label, weight)

    /** Switch to the numbers page. */
    class NumberPage(label: String, weight: Float = 1f) : Key(label, weight)

    /** Letter-case shift. */
    data object Shift : Key("", 1.5f)

    /** Space bar. */
    class Space(weight: Float = 3f) : Key("青简", weight)

    /** Symbol pages. */
    class SymbolPage(label: String, weight: Float = 1f) : Key(label, weight)
    /**
     * Unlike SymbolPage, weight has no default and must always be passed. Both count as
     * functional.
     */
    class Symbols(label: String, weight: Float) : Key(label, weight)

    /** A text key committing [text]; [punct] is an optional punctuation character. */
    class Text(
        val text: String,
        weight: Float = 1f,
        val punct: Char? = null,
    ) : Key(text, weight)

    /** A Zhuyin key: [code] is the key code, the symbol is its label. */
    class Zhuyin(val code: Char, symbol: String, weight: Float) : Key(symbol, weight)
}
