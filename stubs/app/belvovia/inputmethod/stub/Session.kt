package app.belvovia.inputmethod.stub

import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for one native typing session (a handle from `create`): the typed keys, the held
 * partial picks, the candidates computed from the tables, offers, pairs and learning. Every call
 * answers with a frame built from this state.
 */
class Session(val dataDir: String, val userDir: String) {

    /** One candidate; [end] is how far into [raw] it converts. */
    class Cand(
        val text: String,
        val end: Int,
        val senses: List<String> = emptyList(),
        val forgettable: Boolean = false,
        val contact: Boolean = false,
        val cloud: Boolean = false,
        val replace: Int = 0,
    )

    /** A stretch of typed keys read as one syllable; [alts] are the syllables it may be. */
    class Segment(val text: String, val alts: Set<String>, val start: Int, val end: Int)

    private class Pick(val text: String, val end: Int)

    val lexicon = Lexicon.of(dataDir)
    private val learning = Learning(userDir)

    /** The keys typed, the caret among them and the picks already held. */
    private val raw = StringBuilder()
    private var caret = 0
    private val held = mutableListOf<Pick>()

    var candidates: List<Cand> = emptyList()
        private set
    private var single = false

    /** An offer shown with no composition, and the committed text it follows. */
    private var offerAfter = ""

    var options = JSONObject()
    var privateMode = false
    var english = false
    var japanese = false
    var traditional = false
    var nineKey = false
    var zhuyin = false
    var shuangpin = ""
    var shuangpinRaw = false
    var wubi = false
    var wubiMixed = false

    var theme = Themes.DEFAULT
    var textScale = 1f
    var strip: Bitmap? = null
    private var lastPair: String? = null

    private val heldEnd get() = held.lastOrNull()?.end ?: 0
    val composing get() = raw.isNotEmpty()

    // ----- Frames -----

    fun frame(commit: String = "", replace: Int = 0, notice: String = ""): String {
        val cands = JSONArray()
        for (c in candidates) {
            cands.put(JSONObject().put("text", output(c.text))
                .put("senses", JSONArray(c.senses.map { JSONObject().put("text", it) }))
                .put("forgettable", c.forgettable).put("contact", c.contact).put("cloud", c.cloud))
        }
        return JSONObject().put("commit", output(commit)).put("replace", replace)
            .put("preedit", preedit()).put("notice", notice)
            .put("pinyin_choices", JSONArray(pinyinChoices())).put("candidates", cands)
            .put("single_chars", single).toString()
    }

    fun preedit(): String {
        if (!composing) return ""
        return output(held.joinToString("") { it.text }) + remainderDisplay()
    }

    /** The part of the preedit that is still keys, as shown: syllables apart. */
    fun remainderDisplay(): String =
        if (english || wubi && !wubiMixed || shuangpinRaw && shuangpin.isNotEmpty()) raw.substring(heldEnd)
        else segments().joinToString("'") { it.text }

    /** Caret stops in the key part of the preedit, as offsets into [remainderDisplay]. */
    fun caretStops(): List<Int> {
        val display = remainderDisplay()
        return (0..display.length).filter { it == 0 || it == display.length || display[it - 1] != '\'' }
    }

    private fun output(text: String): String = if (traditional) Traditional.of(dataDir).convert(text, options.optString("traditional_variant")) else text

    private fun pinyinChoices(): List<String> = emptyList()

    // ----- Keys -----

    fun push(c: Int): String {
        offerAfter = ""
        if (!composing) candidates = emptyList()
        raw.insert(caret, c.toChar())
        caret++
        refresh()
        return frame()
    }

    fun backspace(): String {
        if (!composing) return frame()
        if (caret > heldEnd) {
            raw.deleteCharAt(caret - 1)
            caret--
        } else if (held.isNotEmpty()) {
            held.removeAt(held.lastIndex)
        }
        if (raw.isEmpty()) return clear()
        refresh()
        return frame()
    }

    fun clear(): String {
        endComposition()
        candidates = emptyList()
        offerAfter = ""
        return frame()
    }

    fun reset() {
        endComposition()
        candidates = emptyList()
        offerAfter = ""
        lastPair = null
        learning.save()
    }

    private fun endComposition() {
        raw.setLength(0)
        caret = 0
        held.clear()
        single = false
    }

    fun space(): String = if (candidates.isNotEmpty()) select(0) else commitRaw()

    fun commitRaw(): String {
        if (!composing) return frame()
        val text = held.joinToString("") { it.text } + raw.substring(heldEnd)
        endComposition()
        candidates = emptyList()
        return frame(commit = text)
    }

    fun select(index: Int): String {
        val cand = candidates.getOrNull(index) ?: return frame()
        if (!composing) {
            // An offer: its text goes in, replacing what it completes.
            candidates = emptyList()
            offerAfter = ""
            if (!cand.contact) learn(cand.text)
            return frame(commit = cand.text, replace = cand.replace)
        }
        held += Pick(cand.text, cand.end)
        if (cand.end < raw.length) {
            caret = maxOf(caret, cand.end)
            refresh()
            return frame()
        }
        val picks = held.map { it.text }
        endComposition()
        picks.forEach(::learn)
        if (picks.size > 1) learn(picks.joinToString(""))
        val text = picks.joinToString("")
        followUps(text)
        return frame(commit = text)
    }

    fun selectTranslation(index: Int, sense: Int): String {
        val cand = candidates.getOrNull(index) ?: return frame()
        val text = cand.senses.getOrNull(sense) ?: return frame()
        endComposition()
        candidates = emptyList()
        return frame(commit = text)
    }

    fun forget(index: Int): String {
        val cand = candidates.getOrNull(index) ?: return frame()
        learning.forget(cand.text)
        learning.save()
        if (composing) refresh() else candidates = candidates - cand
        return frame()
    }

    fun moveCaret(index: Int): String {
        val stops = caretStops()
        val stop = stops.getOrNull(index) ?: return frame()
        // Display offsets count the separators; the keys do not.
        val display = remainderDisplay()
        caret = heldEnd + display.substring(0, stop).count { it != '\'' }
        return frame()
    }

    fun toggleSingleChars(): String {
        single = !single
        if (composing) refresh()
        return frame()
    }

    private fun learn(word: String) {
        if (privateMode || !options.optBoolean("learning", true)) return
        learning.learn(word)
        learning.save()
    }

    // ----- Offers -----

    private fun followUps(committed: String) {
        candidates = emptyList()
        if (!options.optBoolean("follow_ups", true) || committed.isEmpty()) return
        val last = committed.last().toString()
        candidates = lexicon.entries.filter { it.word.length > 1 && it.word.startsWith(last) && it.word != committed }
            .sortedByDescending { it.weight }.take(FOLLOW_UPS).map { Cand(it.word.substring(1), 0) }
        if (candidates.isNotEmpty()) offerAfter = committed
    }

    val hasOffer get() = !composing && candidates.isNotEmpty()

    fun complete(before: String): String {
        if (composing) return frame()
        // The commit behind an offer reports the same context again: the offer stays.
        if (offerAfter.isNotEmpty() && candidates.isNotEmpty() && before.endsWith(offerAfter)) return frame()
        offerAfter = ""
        candidates = Offers.complete(before).map { Cand(it.first, 0, replace = it.second) }
        if (candidates.isNotEmpty()) offerAfter = before
        return frame()
    }

    fun cleared(text: String): String {
        endComposition()
        candidates = listOf(Cand(text, 0))
        offerAfter = ""
        return frame()
    }

    // ----- Punctuation -----

    fun punctuate(c: Char): String =
        if (options.optBoolean("full_width_punctuation", true)) FULL_WIDTH[c] ?: c.toString() else c.toString()

    fun pairPunctuation(text: String, english: Boolean): String {
        val on = options.optBoolean(if (english) "english_pair_punctuation" else "pair_punctuation", !english)
        if (!on) return ""
        PAIRS[text]?.let { closing ->
            lastPair = text + closing
            return "insert:${closing.length}:$text$closing"
        }
        val pair = lastPair
        if (pair != null && pair.endsWith(text) && pair != text + text) return "skip:$text"
        return ""
    }

    fun pairBackspace(): String = lastPair.orEmpty()

    // ----- Candidates -----

    private fun refresh() {
        val segs = segments()
        candidates = if (segs.isEmpty()) emptyList() else pinyinCandidates(segs)
    }

    /** The keys after the held picks, read as syllables. */
    fun segments(): List<Segment> = Pinyin.split(raw.toString(), heldEnd, lexicon.syllables, fuzzy())

    private fun fuzzy(): List<String> {
        val array = options.optJSONArray("fuzzy") ?: return emptyList()
        return (0 until array.length()).map(array::getString)
    }

    private fun score(e: Lexicon.Entry) = e.weight + learning.count(e.word) * LEARNED

    private fun wordsAt(segs: List<Segment>, k: Int): List<Lexicon.Entry> =
        segs[k].alts.flatMap { lexicon.byFirst[it].orEmpty() }.filter { e ->
            e.syllables.size <= segs.size - k && e.syllables.indices.all { e.syllables[it] in segs[k + it].alts }
        }

    private fun cand(e: Lexicon.Entry, end: Int) =
        Cand(e.word, end, listOfNotNull(e.gloss), forgettable = learning.count(e.word) > 0)

    private fun pinyinCandidates(segs: List<Segment>): List<Cand> {
        val first = wordsAt(segs, 0)
        if (single) return first.filter { it.syllables.size == 1 }.sortedByDescending(::score).map { cand(it, segs[0].end) }
        val out = ArrayList<Cand>()
        // Candidate 0 converts everything: the longest word at each point, then the best one.
        val whole = StringBuilder()
        var only: Lexicon.Entry? = null
        var k = 0
        while (k < segs.size) {
            val best = wordsAt(segs, k).maxWithOrNull(compareBy<Lexicon.Entry>({ it.syllables.size }, { score(it) }))
            if (best == null) { whole.append(segs[k].text); k++ } else { whole.append(best.word); k += best.syllables.size }
            if (k == best?.syllables?.size) only = best
        }
        val end = raw.length
        if (only != null && only.word == whole.toString()) out += cand(only, end)
        else out += Cand(whole.toString(), end)
        for (size in segs.size downTo 1) {
            first.filter { it.syllables.size == size }.sortedByDescending(::score).forEach { e ->
                val c = cand(e, if (size == segs.size) end else segs[size - 1].end)
                if (out.none { it.text == c.text && it.end == c.end }) out += c
            }
        }
        return out
    }

    // ----- Strip -----

    fun renderStrip(highlighted: Int, scale: Float, dark: Boolean, visibleWidth: Int): String {
        val image = StripPainter.paint(this, Themes.colours(theme, dark), highlighted, scale, visibleWidth)
        strip = image.bitmap
        return image.meta.toString()
    }

    companion object {
        private const val LEARNED = 1000
        private const val FOLLOW_UPS = 5

        val FULL_WIDTH = mapOf(',' to "，", '.' to "。", '?' to "？", '!' to "！", ':' to "：", ';' to "；",
            '(' to "（", ')' to "）", '~' to "～")

        /** Openings that get their closing inserted with them. */
        val PAIRS = mapOf("（" to "）", "(" to ")", "“" to "”", "‘" to "’", "《" to "》", "【" to "】",
            "「" to "」", "[" to "]", "{" to "}", "\"" to "\"")
    }
}
