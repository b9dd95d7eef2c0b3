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

    private class Pick(val text: String, val end: Int, val gloss: String? = null)

    val lexicon = Lexicon.of(dataDir)
    val cloud = CloudClient()
    val speech = Speech()
    var metered = true
    /** The text around the caret when the composition began, for the model's continuations. */
    private var surrounding = ""

    private val learning = Learning(userDir)

    /** The keys typed, the caret among them and the picks already held. */
    private val raw = StringBuilder()
    private var caret = 0
    private val held = mutableListOf<Pick>()
    private val pins = HashMap<Int, String>()

    var candidates: List<Cand> = emptyList()
        private set
    private var single = false

    /** An offer shown with no composition, and the text it follows: null when there is none. */
    private var offerAfter: String? = null

    /** The current composition as the stats page's quality figures see it. */
    private var keys = 0
    private var firstOnly = true
    private var clean = true
    private var startedAt = 0L

    var options = JSONObject()
        set(value) {
            field = value
            loadDictionaries()
        }

    /** Words from the domain lists and imported dictionaries that are on, by first syllable. */
    private var extra: Map<String, List<Lexicon.Entry>> = emptyMap()

    /** The address book: each name with its syllables (when the table knows them) and its phones and e-mails. */
    private class Contact(val name: String, val syllables: List<String>?, val details: List<String>)
    private var contacts: List<Contact> = emptyList()
    private var contactDetails = false

    fun setContacts(json: String, details: Boolean): Int {
        val a = runCatching { JSONArray(json) }.getOrDefault(JSONArray())
        val chars = lexicon.entries.filter { it.word.length == 1 }.groupBy { it.word }
        contacts = (0 until a.length()).map(a::getJSONObject).mapNotNull { o ->
            val name = o.optString("name").trim()
            if (name.isEmpty()) return@mapNotNull null
            val syllables = name.map { c -> chars[c.toString()]?.maxByOrNull { it.weight }?.syllables?.first() }
            val list = o.optJSONArray("details")?.let { d -> (0 until d.length()).map(d::getString) }.orEmpty()
            Contact(name, syllables.takeIf { it.all { s -> s != null } }?.filterNotNull(), list)
        }
        contactDetails = details
        return contacts.size
    }

    /** Contacts whose name the keys spell: by syllables, or a Latin name by its start. */
    private fun contactCandidates(segs: List<Segment>): List<Cand> {
        val letters = raw.substring(heldEnd).lowercase()
        return contacts.filter { c ->
            val syllables = c.syllables
            if (syllables != null) syllables.size == segs.size && syllables.indices.all { syllables[it] in segs[it].alts }
            else letters.length >= 2 && c.name.lowercase().replace(" ", "").startsWith(letters)
        }.map { Cand(it.name, raw.length, contact = true) }
    }

    /** (code, text) of the user's phrases. */
    private var phraseCodes: List<Pair<String, String>> = PhraseFile.codes(userDir)

    fun reloadPhrases(dir: String) {
        phraseCodes = PhraseFile.codes(dir)
    }

    private fun loadDictionaries() {
        val domains = options.optJSONArray("domains")?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty()
        val disabled = options.optJSONArray("disabled_dictionaries")?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty()
        extra = (Dictionaries.domains(dataDir).filter { it.id in domains } + Dictionaries.imported(userDir).filter { it.id !in disabled })
            .flatMap { it.words }.groupBy { it.syllables.first() }
    }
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
        if (commit.isNotEmpty() && !privateMode) Stats.record(userDir, output(commit))
        val cands = JSONArray()
        for (c in candidates) {
            val senses = sensesOf(c).map { JSONObject().put("text", it).put("fresh", c.senses.isEmpty()) }
            cands.put(JSONObject().put("text", output(c.text))
                .put("senses", JSONArray(senses))
                .put("forgettable", c.forgettable).put("contact", c.contact).put("cloud", c.cloud))
        }
        return JSONObject().put("commit", output(commit)).put("replace", replace)
            .put("preedit", preedit()).put("notice", notice)
            .put("pinyin_choices", JSONArray(pinyinChoices())).put("candidates", cands)
            .put("single_chars", single).toString()
    }

    /** A candidate's senses from the table, or the one the model filled in. */
    fun sensesOf(c: Cand): List<String> = c.senses.ifEmpty { listOfNotNull(cloud.glosses[c.text]) }

    fun preedit(): String {
        if (!composing) return ""
        return output(held.joinToString("") { it.text }) + remainderDisplay()
    }

    /** The part of the preedit that is still keys, as shown: syllables apart. */
    fun remainderDisplay(): String {
        val keys = raw.substring(heldEnd)
        return when {
            japanese -> Romaji.hiragana(keys)
            english || wubi || shuangpinRaw && shuangpin.isNotEmpty() -> keys
            zhuyin -> Zhuyin.display(keys)
            // Digits show the spelling with the best word behind it.
            nineKey -> segments().joinToString("'") { seg ->
                seg.alts.maxByOrNull { a -> lexicon.byFirst[a].orEmpty().maxOfOrNull(::score) ?: 0 }?.take(seg.end - seg.start) ?: seg.text
            }
            else -> segments().joinToString("'") { it.text }
        }
    }

    /** Caret stops in the key part of the preedit, as offsets into [remainderDisplay]. */
    fun caretStops(): List<Int> {
        val display = remainderDisplay()
        return (0..display.length).filter { it == 0 || it == display.length || display[it - 1] != '\'' }
    }

    private fun output(text: String): String = if (traditional) Traditional.of(dataDir).convert(text, options.optString("traditional_variant")) else text

    /** Nine-key: the spellings the first unconverted digits may stand for. */
    private fun pinyinChoices(): List<String> {
        if (!nineKey || !composing || english || japanese) return emptyList()
        val first = segments().firstOrNull() ?: return emptyList()
        val code = raw.substring(first.start, first.end)
        return lexicon.syllables.filter { NineKey.code(it) == code }
            .sortedByDescending { syllable -> lexicon.byFirst[syllable].orEmpty().maxOfOrNull(::score) ?: 0 }
    }

    /** Fixes the spelling of the first unconverted digits. */
    fun pin(alternative: String): String {
        val first = segments().firstOrNull() ?: return frame()
        if (NineKey.code(alternative) != raw.substring(first.start, first.end)) return frame()
        pins[first.start] = alternative
        refresh()
        return frame()
    }

    // ----- Keys -----

    fun push(c: Int): String {
        offerAfter = null
        if (!composing) candidates = emptyList()
        noteKey()
        raw.insert(caret, c.toChar())
        caret++
        refresh()
        return frame()
    }

    fun backspace(): String {
        if (!composing) return frame()
        clean = false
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
        offerAfter = null
        return frame()
    }

    fun reset() {
        endComposition()
        candidates = emptyList()
        offerAfter = null
        lastPair = null
        learning.save()
    }

    private fun endComposition() {
        raw.setLength(0)
        caret = 0
        held.clear()
        pins.clear()
        single = false
    }

    /** Recognised speech goes in as it is, ending any composition. */
    fun commitText(text: String): String {
        endComposition()
        candidates = emptyList()
        return frame(commit = text)
    }

    fun space(): String = if (candidates.isNotEmpty()) select(0) else commitRaw()

    fun commitRaw(): String {
        if (!composing) return frame()
        val text = held.joinToString("") { it.text } + raw.substring(heldEnd)
        if (english) vocabulary(text.lowercase(), "", "committed")
        firstOnly = false
        noteCommit(text)
        endComposition()
        candidates = emptyList()
        return frame(commit = text)
    }

    fun select(index: Int): String {
        val cand = candidates.getOrNull(index) ?: return frame()
        if (!composing) {
            // An offer: its text goes in, replacing what it completes.
            candidates = emptyList()
            offerAfter = null
            if (!cand.contact) learn(cand.text)
            return frame(commit = cand.text, replace = cand.replace)
        }
        if (index != 0) firstOnly = false
        if (cand.end < raw.length && !options.optBoolean("hold_selections", true)) {
            // Partial picks are not held: this one goes into the field, and its keys leave the composition.
            raw.delete(0, cand.end)
            caret = (caret - cand.end).coerceAtLeast(0)
            pins.clear()
            learn(cand.text)
            refresh()
            return frame(commit = cand.text)
        }
        held += Pick(cand.text, cand.end, cand.senses.firstOrNull())
        if (cand.end < raw.length) {
            caret = maxOf(caret, cand.end)
            refresh()
            return frame()
        }
        val picks = held.map { it.text }
        if (english) vocabulary(cand.text.lowercase(), "", "committed")
        else held.forEach { pick -> pick.gloss?.let { vocabulary(it, pick.text, "seen") } }
        noteCommit(picks.joinToString(""))
        endComposition()
        picks.forEach(::learn)
        if (picks.size > 1) learn(picks.joinToString(""))
        val text = picks.joinToString("")
        val contact = contacts.firstOrNull { cand.contact && it.name == text }
        if (contact != null && contactDetails && contact.details.isNotEmpty()) {
            // A chosen name offers the phones and e-mails that go with it.
            candidates = contact.details.map { Cand(it, 0, contact = true) }
            offerAfter = text
        } else if (english || japanese) candidates = emptyList() else followUps(text)
        return frame(commit = text)
    }

    fun selectTranslation(index: Int, sense: Int): String {
        val cand = candidates.getOrNull(index) ?: return frame()
        val text = sensesOf(cand).getOrNull(sense) ?: return frame()
        vocabulary(text, cand.text, "used")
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

    /** A foreign word met while typing goes to the vocabulary of the learning language. */
    private fun vocabulary(word: String, source: String, kind: String) {
        val language = options.optString("learning_language", "en")
        if (privateMode || language != "en" || !options.optBoolean("learning", true) || !word.all { it.isLetter() && it.code < 128 || it == ' ' }) return
        VocabularyFile.note(userDir, language, word, source, kind)
    }

    /** A key into the composition; the first one starts it. */
    private fun noteKey() {
        if (!composing) { keys = 0; firstOnly = true; clean = true; startedAt = System.currentTimeMillis() }
        keys++
    }

    /** The composition ends in [text]: its keys, first picks, backspaces and time go to the stats. */
    private fun noteCommit(text: String) {
        if (!privateMode) Stats.quality(userDir, text, keys, firstOnly, clean, System.currentTimeMillis() - startedAt)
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
        // An offer after a clear follows an empty context, and stays only while the context is empty.
        val after = offerAfter
        if (after != null && candidates.isNotEmpty() && before.endsWith(after) && (after.isNotEmpty() || before.isEmpty())) return frame()
        offerAfter = null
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
        candidates = withExtras(computeCandidates())
        if (privateMode || candidates.isEmpty()) return
        cloud.fillGlosses(candidates.take(GLOSSES).filter { it.senses.isEmpty() }.map { it.text })
        cloud.predict(preedit(), surrounding + candidates[0].text)
    }

    fun setSurrounding(before: String) {
        surrounding = before
        if (composing && candidates.isNotEmpty() && !privateMode) cloud.predict(preedit(), surrounding + candidates[0].text)
    }

    /** The model's continuations for the current preedit, once, as candidates after the first. */
    fun pollPrediction(): String? {
        val (forPreedit, lines) = cloud.prediction ?: return null
        cloud.prediction = null
        if (forPreedit != preedit() || candidates.isEmpty()) return null
        val first = candidates[0]
        val made = lines.map { Cand(first.text + it, first.end, cloud = true) }.filter { m -> candidates.none { it.text == m.text } }
        if (made.isEmpty()) return null
        candidates = listOf(first) + made + candidates.drop(1)
        return frame()
    }

    private fun computeCandidates(): List<Cand> {
        return when {
            japanese -> japaneseCandidates()
            english -> englishCandidates(raw.toString())
            wubi -> wubiCandidates()
            else -> segments().let { if (it.isEmpty()) emptyList() else pinyinCandidates(it) }
        }
    }

    /** Up to `emoji`, `kaomoji` and `symbols` of the words' extras, each right after its word. */
    private fun withExtras(words: List<Cand>): List<Cand> {
        if (single) return words
        val left = EXTRA_KINDS.associateWith { options.optInt(it) }.toMutableMap()
        val out = ArrayList<Cand>()
        for (word in words) {
            out += word
            for ((kind, extra) in lexicon.extras[word.text].orEmpty()) {
                if ((left[kind] ?: 0) <= 0 || out.any { it.text == extra }) continue
                left[kind] = left.getValue(kind) - 1
                out += Cand(extra, word.end)
            }
        }
        return out
    }

    /** The keys after the held picks, read as syllables in the scheme that is on. */
    fun segments(): List<Segment> = when {
        nineKey -> NineKey.split(raw.toString(), heldEnd, lexicon.syllables, pins)
        zhuyin -> Zhuyin.split(raw.toString(), heldEnd, lexicon.syllables)
        shuangpin.isNotEmpty() -> Shuangpin.split(shuangpin, raw.toString(), heldEnd, lexicon.syllables)
        else -> Pinyin.split(raw.toString(), heldEnd, lexicon.syllables, fuzzy())
    }

    /** The word typed first, then the words it starts, then near spellings. */
    private fun englishCandidates(typed: String): List<Cand> {
        val lower = typed.lowercase()
        val cased: (String) -> String = { w -> if (typed.first().isUpperCase()) w.replaceFirstChar { it.uppercase() } else w }
        val out = mutableListOf(Cand(typed, raw.length))
        lexicon.english.entries.filter { it.key.startsWith(lower) && it.key != lower }
            .sortedByDescending { it.value + learning.count(it.key) * LEARNED }.take(ENGLISH).forEach { out += Cand(cased(it.key), raw.length) }
        if (options.optBoolean("spelling_correction", true) && lower !in lexicon.english) {
            lexicon.english.entries.filter { it.key.length == lower.length && it.key.indices.count { i -> it.key[i] != lower[i] } == 1 }
                .sortedByDescending { it.value }.take(3).forEach { out += Cand(cased(it.key), raw.length) }
        }
        return out.distinctBy { it.text }
    }

    private fun japaneseCandidates(): List<Cand> {
        val kana = Romaji.hiragana(raw.substring(heldEnd))
        val end = raw.length
        val words = lexicon.japanese.filter { it.first == kana }.sortedByDescending { it.third + learning.count(it.second) * LEARNED }
        val out = words.take(1).map { Cand(it.second, end) } + listOf(Cand(kana, end), Cand(Romaji.katakana(kana), end)) +
            words.drop(1).map { Cand(it.second, end) }
        return out.distinctBy { it.text }
    }

    private fun wubiCandidates(): List<Cand> {
        val code = raw.substring(heldEnd)
        val end = raw.length
        val words = lexicon.wubi.filter { it.first.startsWith(code) }
            .sortedWith(compareBy<Triple<String, String, Int>>({ it.first != code }, { -(it.third + learning.count(it.second) * LEARNED) }))
            .map { Cand(it.second, end) }.distinctBy { it.text }
        if (!wubiMixed) return words
        val pinyin = Pinyin.split(raw.toString(), heldEnd, lexicon.syllables, fuzzy())
        return (words + if (pinyin.isEmpty()) emptyList() else pinyinCandidates(pinyin)).distinctBy { it.text }
    }

    private fun fuzzy(): List<String> {
        val array = options.optJSONArray("fuzzy") ?: return emptyList()
        return (0 until array.length()).map(array::getString)
    }

    private fun score(e: Lexicon.Entry) = e.weight + learning.count(e.word) * LEARNED

    private fun wordsAt(segs: List<Segment>, k: Int): List<Lexicon.Entry> =
        segs[k].alts.flatMap { lexicon.byFirst[it].orEmpty() + extra[it].orEmpty() }.filter { e ->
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
        // A whole English word typed among the pinyin is offered as itself, a phrase by its code.
        val letters = raw.substring(heldEnd)
        if (held.isEmpty()) phraseCodes.filter { p -> p.first == letters && out.none { it.text == p.second } }.forEach { out += Cand(it.second, end) }
        if (held.isEmpty()) {
            val named = contactCandidates(segs)
            if (named.any { it.text == out[0].text }) out[0] = out[0].let { Cand(it.text, it.end, it.senses, it.forgettable, contact = true) }
            out.addAll(1, named.filter { it.text != out[0].text })
        }
        if (options.optBoolean("english_in_chinese", true) && !nineKey && !zhuyin && shuangpin.isEmpty() && letters in lexicon.english) {
            out += Cand(letters, end)
        }
        for (size in segs.size downTo 1) {
            first.filter { it.syllables.size == size }.sortedByDescending(::score).forEach { e ->
                val c = cand(e, if (size == segs.size) end else segs[size - 1].end)
                if (out.none { it.text == c.text && it.end == c.end }) out += c
            }
        }
        return out
    }

    // ----- Swipe -----

    /** A finger path: the letters of the keys it passes nearest, read as the best table word. */
    fun decodeSwipe(input: String): String = Swipe.decode(input, lexicon.english)

    fun swipe(input: String): String {
        val words = if (english) lexicon.english else lexicon.spellings
        val word = Swipe.decode(input, words)
        if (word.isEmpty()) return frame()
        noteKey()
        raw.insert(caret, word)
        caret += word.length
        refresh()
        return frame()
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
        private const val ENGLISH = 6
        private const val GLOSSES = 5
        private val EXTRA_KINDS = listOf("emoji", "kaomoji", "symbols")

        val FULL_WIDTH = mapOf(',' to "，", '.' to "。", '?' to "？", '!' to "！", ':' to "：", ';' to "；",
            '(' to "（", ')' to "）", '~' to "～")

        /** Openings that get their closing inserted with them. */
        val PAIRS = mapOf("（" to "）", "(" to ")", "“" to "”", "‘" to "’", "《" to "》", "【" to "】",
            "「" to "」", "[" to "]", "{" to "}", "\"" to "\"")
    }
}
