package app.belvovia.inputmethod.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the core's other ways to spell a syllable: nine-key digits, shuangpin key pairs
 * and zhuyin (Dachen) keycaps. Each turns the typed keys into syllable segments that the pinyin
 * candidates are then looked up with.
 */
object NineKey {
    private val GROUPS = mapOf('2' to "abc", '3' to "def", '4' to "ghi", '5' to "jkl", '6' to "mno", '7' to "pqrs", '8' to "tuv", '9' to "wxyz")

    fun code(syllable: String): String = syllable.map { c -> GROUPS.entries.first { c in it.value }.key }.joinToString("")

    /** [pins] fix the syllable of the segment that starts at a key index. */
    fun split(raw: String, from: Int, syllables: Set<String>, pins: Map<Int, String>): List<Session.Segment> {
        val codes = syllables.groupBy(::code)
        val out = ArrayList<Session.Segment>()
        var i = from
        while (i < raw.length) {
            if (raw[i] == '\'') { i++; continue }
            val pin = pins[i]
            if (pin != null && raw.startsWith(code(pin), i)) {
                out += Session.Segment(pin, setOf(pin), i, i + pin.length)
                i += pin.length
                continue
            }
            val stop = raw.indexOf('\'', i).let { if (it < 0) raw.length else it }
            val room = minOf(6, stop - i)
            val whole = (room downTo 1).firstOrNull { codes.containsKey(raw.substring(i, i + it)) }
            val len = whole ?: (room downTo 1).firstOrNull { n -> codes.keys.any { it.startsWith(raw.substring(i, i + n)) } } ?: 1
            val part = raw.substring(i, i + len)
            val alts = if (whole != null) codes.getValue(part) else codes.filterKeys { it.startsWith(part) }.values.flatten()
            out += Session.Segment(alts.firstOrNull()?.take(len) ?: part, alts.toSet(), i, i + len)
            i += len
        }
        return out
    }
}

object Shuangpin {
    /** A scheme: its label, the key of each initial that is not its own letter, the finals of each key, and how a syllable with no initial starts. */
    private class Scheme(val label: String, val initials: Map<Char, String>, val finals: Map<Char, List<String>>, val zeroKey: Char?)

    private val SCHEMES = linkedMapOf(
        "xiaohe" to Scheme("小鹤双拼", mapOf('v' to "zh", 'i' to "ch", 'u' to "sh"), mapOf(
            'q' to listOf("iu"), 'w' to listOf("ei"), 'e' to listOf("e"), 'r' to listOf("uan", "van"), 't' to listOf("ue", "ve"),
            'y' to listOf("un", "vn"), 'u' to listOf("u"), 'i' to listOf("i"), 'o' to listOf("uo", "o"), 'p' to listOf("ie"),
            'a' to listOf("a"), 's' to listOf("ong", "iong"), 'd' to listOf("ai"), 'f' to listOf("en"), 'g' to listOf("eng"),
            'h' to listOf("ang"), 'j' to listOf("an"), 'k' to listOf("uai", "ing"), 'l' to listOf("uang", "iang"),
            'z' to listOf("ou"), 'x' to listOf("ua", "ia"), 'c' to listOf("ao"), 'v' to listOf("ui", "v"), 'b' to listOf("in"),
            'n' to listOf("iao"), 'm' to listOf("ian"),
        ), null),
        "microsoft" to Scheme("微软双拼", mapOf('v' to "zh", 'i' to "ch", 'u' to "sh"), mapOf(
            'q' to listOf("iu"), 'w' to listOf("ia", "ua"), 'e' to listOf("e"), 'r' to listOf("uan", "van"), 't' to listOf("ue"),
            'y' to listOf("uai", "v"), 'u' to listOf("u"), 'i' to listOf("i"), 'o' to listOf("uo", "o"), 'p' to listOf("un"),
            'a' to listOf("a"), 's' to listOf("ong", "iong"), 'd' to listOf("uang", "iang"), 'f' to listOf("en"), 'g' to listOf("eng"),
            'h' to listOf("ang"), 'j' to listOf("an"), 'k' to listOf("ao"), 'l' to listOf("ai"), ';' to listOf("ing"),
            'z' to listOf("ei"), 'x' to listOf("ie"), 'c' to listOf("iao"), 'v' to listOf("ui", "ve"), 'b' to listOf("ou"),
            'n' to listOf("in"), 'm' to listOf("ian"),
        ), 'o'),
    )

    fun choices(): String = JSONArray(SCHEMES.map { (key, s) -> JSONObject().put("key", key).put("label", s.label) }).toString()

    fun keycaps(scheme: String): String {
        val s = SCHEMES[scheme] ?: return "[]"
        return JSONArray(s.finals.map { (key, finals) ->
            JSONObject().put("key", key.toString()).put("initial", s.initials[key].orEmpty()).put("finals", JSONArray(finals))
        }).toString()
    }

    /** The syllable that a key pair spells, or null. */
    fun syllable(scheme: String, first: Char, second: Char, syllables: Set<String>): String? {
        val s = SCHEMES[scheme] ?: return null
        val finals = s.finals[second].orEmpty()
        val zero = if (s.zeroKey != null) first == s.zeroKey else first in "aeo"
        if (zero) {
            // Without an initial: the two letters themselves, or the final that starts with the first.
            if (s.zeroKey == null) "$first$second".takeIf { it in syllables }?.let { return it }
            if (s.zeroKey == null && first == second && first.toString() in syllables) return first.toString()
            return finals.firstOrNull { (s.zeroKey != null || it.startsWith(first)) && it in syllables }
        }
        val initial = s.initials[first] ?: first.toString()
        return finals.map { initial + it }.firstOrNull { it in syllables }
    }

    fun split(scheme: String, raw: String, from: Int, syllables: Set<String>): List<Session.Segment> {
        val out = ArrayList<Session.Segment>()
        var i = from
        while (i < raw.length) {
            val pair = if (i + 1 < raw.length) syllable(scheme, raw[i], raw[i + 1], syllables) else null
            if (pair != null) {
                out += Session.Segment(pair, setOf(pair), i, i + 2)
                i += 2
                continue
            }
            // A lone first key stands for every syllable with that initial.
            val initial = SCHEMES[scheme]?.initials?.get(raw[i]) ?: raw[i].toString()
            out += Session.Segment(initial, syllables.filter { it.startsWith(initial) }.toSet(), i, i + 1)
            i++
        }
        return out
    }
}

object Zhuyin {
    /** The Dachen keycaps, in the keyboard's order, and the symbol each one types. */
    private const val KEYS = "1qaz2wsx3edc4rfv5tgb6yhn7ujm8ik,9ol.0p;/-"
    private const val SYMBOLS = "ㄅㄆㄇㄈㄉㄊㄋㄌˇㄍㄎㄏˋㄐㄑㄒㄓㄔㄕㄖˊㄗㄘㄙ˙ㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ"
    private const val TONES = "ˇˋˊ˙"
    private val INITIALS = mapOf('ㄅ' to "b", 'ㄆ' to "p", 'ㄇ' to "m", 'ㄈ' to "f", 'ㄉ' to "d", 'ㄊ' to "t", 'ㄋ' to "n", 'ㄌ' to "l",
        'ㄍ' to "g", 'ㄎ' to "k", 'ㄏ' to "h", 'ㄐ' to "j", 'ㄑ' to "q", 'ㄒ' to "x", 'ㄓ' to "zh", 'ㄔ' to "ch", 'ㄕ' to "sh",
        'ㄖ' to "r", 'ㄗ' to "z", 'ㄘ' to "c", 'ㄙ' to "s")
    private val MEDIALS = mapOf('ㄧ' to "i", 'ㄨ' to "u", 'ㄩ' to "v")
    private val FINALS = mapOf('ㄚ' to "a", 'ㄛ' to "o", 'ㄜ' to "e", 'ㄝ' to "e", 'ㄞ' to "ai", 'ㄟ' to "ei", 'ㄠ' to "ao", 'ㄡ' to "ou",
        'ㄢ' to "an", 'ㄣ' to "en", 'ㄤ' to "ang", 'ㄥ' to "eng", 'ㄦ' to "er")

    fun symbol(key: Char): Char = KEYS.indexOf(key).let { if (it < 0) key else SYMBOLS[it] }

    fun display(keys: String): String = keys.map(::symbol).joinToString("")

    fun split(raw: String, from: Int, syllables: Set<String>): List<Session.Segment> {
        val out = ArrayList<Session.Segment>()
        var i = from
        while (i < raw.length) {
            val start = i
            var initial = ""
            var medial = ""
            var final = ""
            symbol(raw[i]).let { s -> INITIALS[s]?.let { initial = it; i++ } }
            if (i < raw.length) MEDIALS[symbol(raw[i])]?.let { medial = it; i++ }
            if (i < raw.length) FINALS[symbol(raw[i])]?.let { final = it; i++ }
            if (i < raw.length && symbol(raw[i]) in TONES) i++
            if (i == start) i++
            val text = display(raw.substring(start, i))
            val spelled = pinyin(initial, medial, final)
            val alts = when {
                spelled in syllables -> setOf(spelled)
                // An initial alone may still be waiting for its final.
                medial.isEmpty() && final.isEmpty() && initial.isNotEmpty() -> syllables.filter { it.startsWith(initial) }.toSet()
                else -> emptySet()
            }
            out += Session.Segment(text, alts, start, i)
        }
        return out
    }

    private val RHYMES = mapOf("iou" to "iu", "ien" to "in", "ieng" to "ing", "uei" to "ui", "uen" to "un", "ueng" to "ong",
        "ven" to "vn", "veng" to "iong")
    private val BARE = mapOf("i" to "yi", "ia" to "ya", "ie" to "ye", "iao" to "yao", "iu" to "you", "ian" to "yan", "in" to "yin",
        "iang" to "yang", "ing" to "ying", "u" to "wu", "ua" to "wa", "uo" to "wo", "uai" to "wai", "ui" to "wei", "uan" to "wan",
        "un" to "wen", "uang" to "wang", "ong" to "weng", "v" to "yu", "ve" to "yue", "van" to "yuan", "vn" to "yun", "iong" to "yong")

    /** Spells a zhuyin syllable in pinyin, with pinyin's rules for y, w, ü and the bare initials. */
    fun pinyin(initial: String, medial: String, final: String): String {
        val rhyme = RHYMES[medial + final] ?: (medial + final)
        return when {
            initial.isEmpty() -> BARE[rhyme] ?: rhyme
            rhyme.isEmpty() -> if (initial in listOf("zh", "ch", "sh", "r", "z", "c", "s")) initial + "i" else initial
            initial in listOf("j", "q", "x") && rhyme.startsWith("v") -> initial + "u" + rhyme.drop(1)
            else -> initial + rhyme
        }
    }
}

object Romaji {
    private val KANA = mapOf(
        "a" to "あ", "i" to "い", "u" to "う", "e" to "え", "o" to "お",
        "ka" to "か", "ki" to "き", "ku" to "く", "ke" to "け", "ko" to "こ", "ga" to "が", "gi" to "ぎ", "gu" to "ぐ", "ge" to "げ", "go" to "ご",
        "sa" to "さ", "shi" to "し", "si" to "し", "su" to "す", "se" to "せ", "so" to "そ", "za" to "ざ", "ji" to "じ", "zi" to "じ", "zu" to "ず", "ze" to "ぜ", "zo" to "ぞ",
        "ta" to "た", "chi" to "ち", "ti" to "ち", "tsu" to "つ", "tu" to "つ", "te" to "て", "to" to "と", "da" to "だ", "di" to "ぢ", "du" to "づ", "de" to "で", "do" to "ど",
        "na" to "な", "ni" to "に", "nu" to "ぬ", "ne" to "ね", "no" to "の",
        "ha" to "は", "hi" to "ひ", "fu" to "ふ", "hu" to "ふ", "he" to "へ", "ho" to "ほ", "ba" to "ば", "bi" to "び", "bu" to "ぶ", "be" to "べ", "bo" to "ぼ",
        "pa" to "ぱ", "pi" to "ぴ", "pu" to "ぷ", "pe" to "ぺ", "po" to "ぽ",
        "ma" to "ま", "mi" to "み", "mu" to "む", "me" to "め", "mo" to "も", "ya" to "や", "yu" to "ゆ", "yo" to "よ",
        "ra" to "ら", "ri" to "り", "ru" to "る", "re" to "れ", "ro" to "ろ", "wa" to "わ", "wo" to "を", "nn" to "ん",
        "kya" to "きゃ", "kyu" to "きゅ", "kyo" to "きょ", "sha" to "しゃ", "shu" to "しゅ", "sho" to "しょ", "cha" to "ちゃ", "chu" to "ちゅ", "cho" to "ちょ",
        "nya" to "にゃ", "nyu" to "にゅ", "nyo" to "にょ", "hya" to "ひゃ", "hyu" to "ひゅ", "hyo" to "ひょ", "mya" to "みゃ", "myu" to "みゅ", "myo" to "みょ",
        "rya" to "りゃ", "ryu" to "りゅ", "ryo" to "りょ", "gya" to "ぎゃ", "gyu" to "ぎゅ", "gyo" to "ぎょ", "ja" to "じゃ", "ju" to "じゅ", "jo" to "じょ",
        "bya" to "びゃ", "byu" to "びゅ", "byo" to "びょ", "pya" to "ぴゃ", "pyu" to "ぴゅ", "pyo" to "ぴょ", "-" to "ー",
    )

    /** Romaji to hiragana; letters that do not yet spell a kana stay as they are. */
    fun hiragana(romaji: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < romaji.length) {
            val c = romaji[i]
            val next = romaji.getOrNull(i + 1)
            when {
                // A doubled consonant is a small tsu; n before a consonant or at the end is ん.
                next != null && c == next && c !in "aeioun" -> { out.append('っ'); i++ }
                c == 'n' && (next == null || next !in "aeiouyn") -> { out.append('ん'); i++ }
                else -> {
                    val len = (minOf(3, romaji.length - i) downTo 1).firstOrNull { KANA.containsKey(romaji.substring(i, i + it)) }
                    if (len == null) { out.append(c); i++ } else { out.append(KANA.getValue(romaji.substring(i, i + len))); i += len }
                }
            }
        }
        return out.toString()
    }

    fun katakana(hiragana: String): String = hiragana.map { if (it in 'ぁ'..'ゖ') it + 0x60 else it }.joinToString("")
}
