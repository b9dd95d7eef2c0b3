/*
 * Builds the key grids for each keyboard mode as lists of rows of Key values, sized in weight
 * units where a full row spans UNITS_PER_ROW. The public builders (qwerty, shuangpin, nineKey,
 * zhuyin, numbers, symbols) compose rows from private helpers: letter rows pair each letter with a
 * long-press hint character, and bottomRow/lettersBottom supply the shared fourth row. Punctuation
 * keys go through punct and sideKey, which look up PUNCTUATION so a key can display a full-width
 * mark while its punct field holds the half-width one. The builders keep no state and build new
 * lists on each call from their flags and, for shuangpin, the keycap map.
 */
package app.belvovia.inputmethod.keyboard.layout

import app.belvovia.inputmethod.core.store.ShuangpinKeycap

/**
 * 键盘布局中心：各键盘的键位集合均在此定义。
 *
 * 宽度单位：以 10u 为一行总宽，每键 weight 表示占用单位数。
 */
object KeyboardLayout {

    /**
     * Row widths are measured against this: a row whose weights add up to 10 fills the keyboard
     * width, e.g. the top QWERTY row of ten 1u keys.
     */
    const val UNITS_PER_ROW = 10f
    const val SIDE_ROWS = 3

    /** 侧边栏每个项目宽度（约 1.5 个键宽）。 */
    const val SIDE_WIDTH = UNITS_PER_ROW * 3f / 20f   // 1.5u
    /** 小键盘每个数字宽度：三列共占一行的 7/10。 */
    const val NINE_KEY_WIDTH = UNITS_PER_ROW * 7f / 30f        // ≈ 2.3333u

    /**
     * Compared with == against the scheme argument of shuangpin, so only this exact lowercase
     * string selects the Microsoft arrangement.
     */
    private const val MICROSOFT_SHUANGPIN = "microsoft"

    /** 全角符号 → 半角。 */
    private val PUNCTUATION = mapOf(
        '，' to ',',
        '。' to '.',
        '？' to '?',
        '！' to '!',
        '：' to ':',
    )

    /** 标点格：显示随选项变化（全角 / 半角），发送始终为半角。 */
    fun punct(full: Char, fullWidth: Boolean, weight: Float = 1f): Key.Text =
        Key.Text(if (fullWidth) full.toString() else PUNCTUATION.getValue(full).toString(), weight, punct = PUNCTUATION.getValue(full))

    /** 侧边栏符号（全角 / 半角随选项变化）。 */
    fun sidePunctuation(fullWidth: Boolean): List<String> {
        // punct looks up PUNCTUATION with getValue, which throws NoSuchElementException for any
        // char outside the map, so only its five keys may be passed; the result holds six items in
        // the order ，。？！、： followed by the ellipsis.
        val base = listOf('，', '。', '？', '！').map { punct(it, fullWidth).text }
        // The enumeration comma and the ellipsis are fixed strings with no PUNCTUATION entry, so
        // they look the same in full-width and half-width mode.
        return base + listOf(
            "\u3001",
            punct('：', fullWidth).text,
            "\u2026",
        )
    }

    /** 数字键盘侧边栏符号。 */
    val NUMBER_SIDE = listOf("%", "/", "-", "+", "=", "*", ",", ":", "(", ")", "#", "$")

    /** 侧边栏按键，单字符标点映射为半角发送。 */
    fun sideKey(item: String): Key.Text =
        Key.Text(item, punct = PUNCTUATION.entries.firstOrNull { item == it.key.toString() || item == it.value.toString() }?.key?.let { PUNCTUATION.getValue(it) })

    // ── Rows ────────────────────────────────────────────────────────

    private fun letters(row: String, hints: String) =
        row.zip(hints).map { (letter, hint) -> Key.Letter(letter, hint.toString()) }

    /** 各布局第四行（左侧两键、逗号、空格、句号、语言切换、回车）复用。 */
    private fun bottomRow(left: Key, right: Key, zh: Boolean, fullWidth: Boolean = true) = listOf(
        left, right,
        if (zh) punct('，', fullWidth) else Key.Text(","),
        Key.Space(),
        if (zh) punct('。', fullWidth) else Key.Text("."),
        Key.Language,
        Key.Enter(),
    )

    /**
     * English always gets a half-width comma and full stop because false is passed and fullWidth
     * is ignored; only Chinese gets the 符 symbols key on the left.
     */
    private fun lettersBottom(zh: Boolean, fullWidth: Boolean = true) = if (zh) {
        bottomRow(Key.Symbols("符", 1.25f), Key.NumberPage("123"), true, fullWidth)
    } else {
        bottomRow(Key.SymbolPage("!?#", 1.25f), Key.NumberPage("123"), false, false)
    }

    /**
     * Hint strings are zipped position by position with a letter row, so each must be at least as
     * long as its row; zip silently drops any letters past the end of a shorter hint string.
     */
    private const val TOP_HINTS = "1234567890"
    private const val MIDDLE_HINTS_EN = "~!@#%'&*?"
    private const val BOTTOM_HINTS = "()-_:;/"
    private const val MIDDLE_HINTS_ZH = "~!@#%\u201C\u201D*?"
    private const val BOTTOM_HINTS_JA = "*\"':;!?"
    private const val MIDDLE_HINTS_JA = "@#\u00A5_&\u300C\u300D()"

    /** 英文/中文 QWERTY；第四行逗号、句号（中文随选项全角 / 半角，英文半角）。 */
    fun qwerty(zh: Boolean, ja: Boolean = false, fullWidth: Boolean = true): List<List<Key>> {
        // ja takes precedence over zh and fullWidth; the Japanese rows always use the fixed 、 and
        // 。 keys.
        if (ja) return japaneseRows()
        return listOf(
            letters("qwertyuiop", TOP_HINTS),
            letters("asdfghjkl", if (zh) MIDDLE_HINTS_ZH else MIDDLE_HINTS_EN),
            listOf<Key>(Key.Shift) + letters("zxcvbnm", BOTTOM_HINTS) + Key.Backspace,
            lettersBottom(zh, fullWidth),
        )
    }

    /** 日语（罗马字）：第二行末加长音 ー，第三行标点 * " ' : ; ! ?，底行以 、 。 代替逗号句号。 */
    private fun japaneseRows(): List<List<Key>> = listOf(
        letters("qwertyuiop", TOP_HINTS),
        letters("asdfghjkl", MIDDLE_HINTS_JA) + Key.Text("ー"),
        listOf<Key>(Key.Shift) + letters("zxcvbnm", BOTTOM_HINTS_JA) + Key.Backspace,
        listOf(
            Key.SymbolPage("!?#", 1.25f),
            Key.NumberPage("123"),
            Key.Text("\u3001"),
            Key.Space(),
            Key.Text("\u3002"),
            Key.Language,
            Key.Enter(),
        ),
    )

    /** 双拼：字母键附声母/韵母提示（[keycaps]）；微软方案的分号键放在第三行 Shift 的位置。见 [ShuangpinKeycap]。 */
    fun shuangpin(
        keycaps: Map<Char, ShuangpinKeycap>,
        scheme: String,
        fullWidth: Boolean = true,
        hints: Boolean = true,
    ): List<List<Key>> {
        val microsoft = scheme == MICROSOFT_SHUANGPIN
        val schemeHasSemicolon = keycaps.containsKey(';')
        // With the Microsoft scheme and a ';' keycap, the semicolon key takes Shift's slot at 1.5u
        // with shifted = true, so that third row has no Shift key.
        val shiftSlot = if (schemeHasSemicolon && microsoft) {
            shuangpinLetter(keycaps, hints, ';', "", width = 1.5f, shifted = true)
        } else {
            Key.Shift
        }
        // For any other scheme with a ';' keycap, the semicolon ends the middle row, giving ten
        // keys; without a ';' keycap both cases keep the nine-letter row and a normal Shift.
        val middleLetters = if (schemeHasSemicolon && !microsoft) "asdfghjkl;" else "asdfghjkl"
        return listOf(
            shuangpinRow(keycaps, hints, "qwertyuiop", TOP_HINTS),
            shuangpinRow(keycaps, hints, middleLetters, MIDDLE_HINTS_ZH),
            listOf<Key>(shiftSlot) + shuangpinRow(keycaps, hints, "zxcvbnm", BOTTOM_HINTS) + Key.Backspace,
            lettersBottom(zh = true, fullWidth),
        )
    }

    private fun shuangpinLetter(
        keycaps: Map<Char, ShuangpinKeycap>,
        hints: Boolean,
        letter: Char,
        hint: String,
        width: Float = 1f,
        shifted: Boolean = false,
    ): Key.Letter {
        // hints = false removes only the initial/finals labels, while the symbol hint passed in is
        // kept; a letter missing from keycaps gets empty labels through orEmpty.
        val keycap = if (hints) keycaps[letter] else null
        return Key.Letter(letter, hint, keycap?.initial.orEmpty(), keycap?.finals.orEmpty(), width, shifted)
    }

    /**
     * getOrNull is used instead of zip so a row longer than its hint string keeps every letter: in
     * "asdfghjkl;" the ';' at index 9 has no counterpart in the nine-character MIDDLE_HINTS_ZH and
     * gets an empty hint.
     */
    private fun shuangpinRow(
        keycaps: Map<Char, ShuangpinKeycap>,
        hints: Boolean,
        row: String,
        hintRow: String,
    ) = row.mapIndexed { index, letter ->
        shuangpinLetter(keycaps, hints, letter, hintRow.getOrNull(index)?.toString().orEmpty())
    }

    /** 九宫格 T9：1-9 数字键（附字母）+ 分词 + 退格 / 清空 / 空格 + 中英切换 + 回车。 */
    fun nineKey(): List<List<Key>> = listOf(
        listOf(Key.Digit('1', "分词"), Key.Digit('2', "ABC"), Key.Digit('3', "DEF"), Key.Backspace),
        listOf(Key.Digit('4', "GHI"), Key.Digit('5', "JKL"), Key.Digit('6', "MNO"), Key.Clear),
        listOf(Key.Digit('7', "PQRS"), Key.Digit('8', "TUV"), Key.Digit('9', "WXYZ"), Key.Text("0", 1.5f)),
        listOf(Key.Symbols("符", 1.25f), Key.NumberPage("123"), Key.Space(weight = 5f), Key.Language, Key.Enter()),
    )

    /** 注音：四行注音键（末行 0.85u 并带退格）+ 底行。 */
    private fun zhuyinRow(row: String, bopomofo: String, weight: Float) =
        row.zip(bopomofo).map { (keycap, bpmf) -> Key.Zhuyin(keycap, bpmf.toString(), weight) }

    /**
     * The first row has 11 keys, each at 10/11 ≈ 0.909u so it fills 10u; the two middle rows have
     * ten 1u keys each; the last row has ten keys at 0.85u, making 8.5u before Backspace is added.
     */
    fun zhuyin(fullWidth: Boolean = true): List<List<Key>> {
        // The destructuring needs ZHUYIN_ROWS to hold at least four pairs; in each pair, first is
        // the key characters and second the matching symbols, zipped pairwise by zhuyinRow.
        val (r1, r2, r3, r4) = ZHUYIN_ROWS
        return listOf(
            zhuyinRow(r1.first, r1.second, UNITS_PER_ROW / r1.first.length),
            zhuyinRow(r2.first, r2.second, 1f),
            zhuyinRow(r3.first, r3.second, 1f),
            zhuyinRow(r4.first, r4.second, ZHUYIN_BOTTOM_WIDTH) + Key.Backspace,
            lettersBottom(zh = true, fullWidth),
        )
    }

    /** 九宫格下的数字键盘（大按钮）。 */
    private fun numbersDigits(row: String) = row.map { Key.Text(it.toString(), NINE_KEY_WIDTH) }

    /**
     * Three NINE_KEY_WIDTH keys take 7u; rows two and three add a 1.5u key for 8.5u; the bottom
     * row is 1.5 + 3 × 2.333 + 1.5 = 10u.
     */
    fun numbers(): List<List<Key>> = listOf(
        numbersDigits("123") + Key.Backspace,
        numbersDigits("456") + Key.Text(".", 1.5f),
        numbersDigits("789") + Key.Text("@", 1.5f),
        listOf(Key.Symbols("符", 1.5f), Key.Letters("返回", NINE_KEY_WIDTH), Key.Text("0", NINE_KEY_WIDTH), Key.Space(weight = NINE_KEY_WIDTH), Key.Enter(1.5f)),
    )

    /** 符号页：中文为全角标点，底行 符 / 返回；英文为半角符号，底行 ABC / 123。 */
    fun symbols(zh: Boolean, fullWidth: Boolean = true): List<List<Key>> = if (zh) {
        // The Chinese page's symbols are fixed full-width characters; fullWidth affects only the
        // comma and full stop in its bottom row.
        listOf(
            "1234567890".map { Key.Text(it.toString()) },
            "、；：？！（）《》～".map { Key.Text(it.toString()) },
            listOf(Key.Text("…", 1.5f)) + "“”‘’【】—".map { Key.Text(it.toString()) } + Key.Backspace,
            bottomRow(Key.Symbols("符", 1.25f), Key.Letters("返回"), true, fullWidth),
        )
    } else {
        // fullWidth is passed on here, but with zh = false bottomRow uses plain "," and "." so the
        // English page is half-width either way.
        listOf(
            "1234567890".map { Key.Text(it.toString()) },
            "@#\$_&-+()/".map { Key.Text(it.toString()) },
            listOf(Key.Symbols("更多", 1.5f)) + "*\"':;!?".map { Key.Text(it.toString()) } + Key.Backspace,
            bottomRow(Key.Letters("ABC", 1.25f), Key.NumberPage("123"), false, fullWidth),
        )
    }

    /** 注音键位：按键字符 → 注音符号（含声调）。 */
    private val ZHUYIN_ROWS = listOf(
        "1234567890-" to "\u3105\u3109\u02C7\u02CB\u3113\u02CA\u02D9\u311A\u311E\u3122\u3126",
        "qwertyuiop" to "\u3106\u310A\u310D\u3110\u3114\u3117\u3127\u311B\u311F\u3123",
        "asdfghjkl;" to "\u3107\u310B\u310E\u3111\u3115\u3118\u3128\u311C\u3120\u3124",
        "zxcvbnm,./" to "\u3108\u310C\u310F\u3112\u3116\u3119\u3129\u311D\u3121\u3125",
    )

    /** 注音末行按键宽度。 */
    private const val ZHUYIN_BOTTOM_WIDTH = 0.85f
}
