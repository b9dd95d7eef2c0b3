/*
 * Starts the keyboard under different layouts, schemes and languages and types through ImeHost to
 * check the committed text and the candidates: nine-key digits with the side spelling column, a
 * layout tile on the settings page, shuangpin, wubi, zhuyin, English completion, Japanese romaji,
 * traditional output, swipe, offers after an at sign or a sum, flick clearing, and emoji extras.
 * Preferences are written before ImeHost.start(), because the keyboard reads them when it starts.
 * Where a test changes a preference in the middle, it either starts a new host or expects the
 * running one to follow.
 */
package app.belvovia.inputmethod

import android.view.View
import app.belvovia.inputmethod.PinyinTypingTest.Companion.tapCandidate
import app.belvovia.inputmethod.keyboard.layout.Key
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.page.InputSettingsActivity
import app.belvovia.inputmethod.stub.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TypingModesTest {

    /**
     * Booleans are stored as booleans and every other value as its string; an Int would become a
     * string, which is why the emoji test writes its number with putInt itself. commit() finishes
     * before the keyboard is started.
     */
    private fun prefs(vararg values: Pair<String, Any>) {
        val edit = Settings.preferences(RuntimeEnvironment.getApplication()).edit()
        values.forEach { (key, value) -> if (value is Boolean) edit.putBoolean(key, value) else edit.putString(key, value.toString()) }
        edit.commit()
    }

    @Test
    fun nineKeyDigitsGiveCandidatesAndASpellingNarrowsThem() {
        prefs("layout" to "NINE_KEY")
        val host = ImeHost.start()
        // On a phone keypad 6 4 spells "ni" and 4 2 6 spells "hao", so the composing text shows
        // the split syllables.
        host.type("64426")
        assertEquals("ni'hao", host.text)
        val side = host.keyboard.sideItems
        assertTrue(side.toString(), side.containsAll(listOf("ni", "mi")))
        // Reads the private side column and its bounds by reflection to find where to tap.
        val column = host.keyboard.javaClass.getDeclaredField("side").apply { isAccessible = true }.get(host.keyboard)
        val bounds = column.javaClass.getMethod("getBounds").invoke(column) as android.graphics.RectF
        // The test takes a row to be the column's height divided by 4.5 and taps the middle of the
        // row holding "mi"; with a height of 450 and "mi" at index 1 that is top + 100 × 1.5 = top
        // + 150.
        val row = bounds.height() / 4.5f
        host.tap(host.keyboard, bounds.centerX(), bounds.top + row * (side.indexOf("mi") + 0.5f))
        assertEquals("mi'hao", host.text)
        // Space commits the first candidate for the new spelling.
        host.type(" ")
        assertEquals("米好", host.text)
    }

    @Test
    fun choosingALayoutTileRebuildsTheKeyboard() {
        val host = ImeHost.start()
        val page = Robolectric.buildActivity(InputSettingsActivity::class.java).setup().get()
        val tiles = ArrayList<View>()
        // With FIND_VIEWS_WITH_CONTENT_DESCRIPTION, views whose content description contains the
        // text match as well, and single() requires exactly one tile.
        page.window.decorView.findViewsWithText(tiles, "九宫格", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        tiles.single().performClick()
        // The rebuild happens in posted work, so the main looper is run before the keys are
        // checked.
        ImeHost.idle()
        assertTrue(host.slots().any { it.key is Key.Digit })
        host.type("64426 ")
        assertEquals("你好", host.text)
    }

    @Test
    fun shuangpinSchemesTypeChineseAndShowTheirHints() {
        prefs("layout" to "SHUANGPIN", "shuangpin_scheme" to "xiaohe")
        val xiaohe = ImeHost.start()
        // In this scheme the u key carries the initial "sh", which is the hint shown on it.
        assertEquals("sh", (xiaohe.slot('u').key as Key.Letter).initial)
        // Two keys per syllable: "ni", then h plus the final key for "ao", which is c in xiaohe
        // and k in microsoft.
        xiaohe.type("nihc ")
        assertEquals("你好", xiaohe.text)
        prefs("shuangpin_scheme" to "microsoft")
        // A second host is started so that the new scheme is read.
        val microsoft = ImeHost.start()
        microsoft.type("nihk ")
        assertEquals("你好", microsoft.text)
    }

    @Test
    fun wubiCodesAndMixedPinyin() {
        prefs("layout" to "WUBI")
        val host = ImeHost.start()
        host.type("wqvb ")
        assertEquals("你好", host.text)
        prefs("wubi_mixed" to true)
        // Once mixing is on, pinyin typed into the same wubi keyboard is converted too and
        // appended after the earlier text.
        host.type("shijie ")
        assertEquals("你好世界", host.text)
    }

    @Test
    fun zhuyinKeycapsSpellSyllables() {
        prefs("layout" to "ZHUYIN")
        val host = ImeHost.start()
        // On the standard zhuyin keyboard s, u and 3 give ㄋ, ㄧ and the third tone, and c, l and 3
        // give ㄏ, ㄠ and the third tone.
        host.type("su3cl3")
        assertEquals("ㄋㄧˇㄏㄠˇ", host.text)
        host.type(" ")
        assertEquals("你好", host.text)
    }

    @Test
    fun englishCompletesWordsAndKeepsTheShift() {
        val host = ImeHost.start()
        // Language switches to English and Shift capitalises one letter only, so "hel" shows as
        // "Hel".
        host.touch(host.slot(Key.Language))
        host.touch(host.slot(Key.Shift))
        host.type("hel")
        assertEquals("Hel", host.text)
        // Looks among the first four candidates; first() throws if "Hello" is not one of them.
        val hello = (0 until 4).first { PinyinTypingTest.candidateText(host, it) == "Hello" }
        tapCandidate(host, hello)
        assertEquals("Hello", host.text)
        // In English, space commits what was typed, so "wor" stays as typed rather than being
        // completed.
        host.type(" wor ")
        assertEquals("Hello wor ", host.text)
    }

    @Test
    fun japaneseRomajiBecomesKanaAndKanji() {
        prefs("language" to "JAPANESE")
        val host = ImeHost.start()
        host.type("nihon")
        assertEquals("にほん", host.text)
        assertEquals(listOf("日本", "にほん", "ニホン"), (0..2).map { PinyinTypingTest.candidateText(host, it) })
        host.type(" ")
        assertEquals("日本", host.text)
    }

    @Test
    fun traditionalOutputFollowsTheVariant() {
        prefs("traditional" to true)
        val host = ImeHost.start()
        host.type("zhongguo ")
        assertEquals("中國", host.text)
        // The host is not restarted, so the running keyboard is expected to follow the new
        // variant.
        prefs("traditional_variant" to "taiwan")
        host.type("zhe ")
        assertEquals("中國這", host.text)
    }

    @Test
    fun aSwipeOverTheLettersGivesTheWord() {
        prefs("swipe_input" to true)
        val host = ImeHost.start()
        host.swipe("nihao")
        host.type(" ")
        assertEquals("你好", host.text)
    }

    @Test
    fun offersFollowAnAtSignAndAFinishedSum() {
        val host = ImeHost.start()
        // Text and cursor are set in the field and then reported, since the keyboard only reacts
        // to a reported selection.
        host.edit.setText("me@")
        host.edit.setSelection(3)
        host.reportSelection()
        assertEquals("qq.com", PinyinTypingTest.candidateText(host, 0))
        tapCandidate(host, 0)
        assertEquals("me@qq.com", host.text)
        host.edit.setText("12*3=")
        host.edit.setSelection(5)
        host.reportSelection()
        // After "12*3=" the first offer is the result, 36.
        tapCandidate(host, 0)
        assertEquals("12*3=36", host.text)
    }

    @Test
    fun aFlickClearOffersTheClearedTextBack() {
        val host = ImeHost.start()
        host.edit.setText("一段要清掉的字")
        host.edit.setSelection(7)
        host.reportSelection()
        // One flick on backspace empties the field and offers the removed text as the first
        // candidate.
        host.flick(host.slot(Key.Backspace))
        assertEquals("", host.text)
        assertEquals("一段要清掉的字", PinyinTypingTest.candidateText(host, 0))
        tapCandidate(host, 0)
        assertEquals("一段要清掉的字", host.text)
    }

    @Test
    fun extrasFollowTheirWordAndZeroTurnsAKindOff() {
        val host = ImeHost.start()
        host.type("xiao")
        val texts = PinyinTypingTest.candidates(host).map { it.text }
        val smile = texts.indexOf("😊")
        // The emoji follows its word directly, and the strip lists its index among its emoji.
        assertEquals(texts.indexOf("笑") + 1, smile)
        assertTrue(PinyinTypingTest.strip(host).emoji.contains(smile))
        assertTrue("(^_^)" in texts)
        // The count is written as an Int because prefs() would store it as a string; a new host
        // then reads the zero.
        Settings.preferences(RuntimeEnvironment.getApplication()).edit().putInt("emoji", 0).commit()
        val off = ImeHost.start()
        off.type("xiao")
        val without = PinyinTypingTest.candidates(off).map { it.text }
        // With the emoji kind set to 0 only the kaomoji stays among the two extras.
        assertEquals(listOf("(^_^)"), without.filter { it == "😊" || it == "(^_^)" })
    }
}
