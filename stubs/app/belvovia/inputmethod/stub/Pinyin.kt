package app.belvovia.inputmethod.stub

/**
 * Stand-in for the core's pinyin reader: splits typed letters into syllables, longest first, and
 * widens each syllable by the fuzzy pairs that are on.
 */
object Pinyin {
    private const val LONGEST = 6

    fun split(raw: String, from: Int, syllables: Set<String>, fuzzy: List<String>): List<Session.Segment> {
        val out = ArrayList<Session.Segment>()
        var i = from
        while (i < raw.length) {
            if (raw[i] == '\'') { i++; continue }
            // A typed separator ends the syllable.
            val stop = raw.indexOf('\'', i).let { if (it < 0) raw.length else it }
            val room = minOf(LONGEST, stop - i)
            val whole = (room downTo 1).map { raw.substring(i, i + it) }.firstOrNull { it in syllables }
            if (whole != null) {
                out += Session.Segment(whole, widen(whole, syllables, fuzzy), i, i + whole.length)
                i += whole.length
                continue
            }
            // Letters that only start a syllable stand for every syllable they start.
            var len = room
            while (len > 1 && syllables.none { it.startsWith(raw.substring(i, i + len)) }) len--
            val part = raw.substring(i, i + len)
            val alts = syllables.filter { it.startsWith(part) }.flatMap { widen(it, syllables, fuzzy) }.toSet()
            out += Session.Segment(part, alts, i, i + len)
            i += len
        }
        return out
    }

    /** [syllable] and the syllables each fuzzy pair ("z=zh", "an=ang") makes of it. */
    fun widen(syllable: String, syllables: Set<String>, fuzzy: List<String>): Set<String> {
        val out = linkedSetOf(syllable)
        for (pair in fuzzy) {
            val (a, b) = pair.split('=').takeIf { it.size == 2 } ?: continue
            val initials = a.length <= 2 && b.length <= 2 && (a + b).none { it in "aeiouv" }
            for ((from, to) in listOf(a to b, b to a)) {
                val made = if (initials) {
                    if (syllable.startsWith(from) && !(from.length == 1 && syllable.startsWith(to))) to + syllable.substring(from.length) else null
                } else {
                    if (syllable.endsWith(from) && !(from.length < to.length && syllable.endsWith(to))) syllable.dropLast(from.length) + to else null
                }
                if (made != null && made in syllables) out += made
            }
        }
        return out
    }
}
