/*
 * complete offers domains extending the unspaced text after the last @, each replacing that text;
 * failing that, a trailing = evaluates the run of expression characters before it, if an operator
 * is there. Calculator prints whole results under 1e15 as integers, others to ten places, trailing
 * zeros cut.
 */
package app.belvovia.inputmethod.stub

/**
 * Stand-in for the core's offers with no composition: e-mail domains after `@` and the result
 * of a finished arithmetic expression. Each offer is (text, how many characters before the cursor
 * it replaces).
 */
object Offers {
    private val DOMAINS = listOf("qq.com", "163.com", "gmail.com", "126.com", "outlook.com", "icloud.com", "foxmail.com", "sina.com", "hotmail.com")

    fun complete(before: String): List<Pair<String, Int>> {
        val at = before.lastIndexOf('@')
        if (at >= 0) {
            val typed = before.substring(at + 1)
            if (typed.none { it.isWhitespace() }) {
                val domains = DOMAINS.filter { it.startsWith(typed) && it != typed }
                if (domains.isNotEmpty()) return domains.map { it to typed.length }
            }
        }
        if (before.endsWith("=")) {
            val start = before.dropLast(1).indexOfLast { expressionChar(it) == '\u0000' } + 1
            val expression = before.substring(start, before.length - 1).map(::expressionChar).joinToString("")
            if (expression.any { it in "+-*/" }) Calculator.evaluate(expression)?.let { return listOf(it to 0) }
        }
        return emptyList()
    }

    fun mayEndCalculation(c: Char): Boolean = c == '=' || c == ')' || c.isDigit()

    /** The character [c] stands for in an expression, or '\u0000' when it is not part of one. */
    fun expressionChar(c: Char): Char = when (c) {
        in '0'..'9', '+', '-', '*', '/', '(', ')', '.' -> c
        '×' -> '*'
        '÷' -> '/'
        '（' -> '('
        '）' -> ')'
        '－' -> '-'
        '＋' -> '+'
        else -> '\u0000'
    }
}

/** A small recursive-descent evaluator for + - * / and brackets. */
object Calculator {
    fun evaluate(expression: String): String? {
        val parser = Parser(expression)
        val value = runCatching { parser.sum() }.getOrNull() ?: return null
        if (parser.pos != expression.length || value.isNaN() || value.isInfinite()) return null
        return if (value == Math.rint(value) && kotlin.math.abs(value) < 1e15) value.toLong().toString()
        else "%.10f".format(java.util.Locale.ROOT, value).trimEnd('0').trimEnd('.')
    }

    private class Parser(val s: String) {
        var pos = 0
        fun sum(): Double {
            var v = product()
            while (pos < s.length && s[pos] in "+-") v = if (s[pos++] == '+') v + product() else v - product()
            return v
        }
        fun product(): Double {
            var v = unary()
            while (pos < s.length && s[pos] in "*/") v = if (s[pos++] == '*') v * unary() else v / unary()
            return v
        }
        fun unary(): Double = if (pos < s.length && s[pos] == '-') { pos++; -unary() } else atom()
        fun atom(): Double {
            if (pos < s.length && s[pos] == '(') {
                pos++
                val v = sum()
                require(pos < s.length && s[pos] == ')')
                pos++
                return v
            }
            val start = pos
            while (pos < s.length && (s[pos].isDigit() || s[pos] == '.')) pos++
            return s.substring(start, pos).toDouble()
        }
    }
}
