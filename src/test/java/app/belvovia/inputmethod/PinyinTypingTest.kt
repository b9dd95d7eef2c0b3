/*
 * Robolectric tests type pinyin through ImeHost and check the field and the candidate bar. They
 * cover the apostrophe-separated composition, the strip's hit list, partial picks either held or
 * committed at once, long-press senses, the expanded grid, learning and private fields, full-width
 * punctuation with paired brackets, and keyboards chosen by field type. The companion helpers read
 * CandidateBarView's private strip, with its StripImage and candidate list, by reflection. Other
 * test classes call these helpers too.
 */
package app.belvovia.inputmethod

import android.graphics.RectF
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import app.belvovia.inputmethod.candidates.CandidateBarView
import app.belvovia.inputmethod.core.frame.Candidate
import app.belvovia.inputmethod.core.strip.StripImage
import app.belvovia.inputmethod.keyboard.layout.Key
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.stub.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PinyinTypingTest {

    @Test
    fun lettersComposeAndACandidateCommits() {
        val host = ImeHost.start()
        host.type("nihao")
        // The composing text shows its syllables split by an apostrophe.
        assertEquals("ni'hao", host.text)
        host.touch(host.slot(Key.Backspace))
        assertEquals("ni'ha", host.text)
        host.type("o")
        tapCandidate(host, 0)
        assertEquals("你好", host.text)
    }

    @Test
    fun aPartialPickIsHeldUntilTheRestIsConverted() {
        val host = ImeHost.start()
        host.type("nihao")
        // Looks through indexes 0 to 4 for the first one that has a word rect and whose text is 你.
        val second = (0 until 5).first { strip(host).wordRect(it) != null && candidateText(host, it) == "你" }
        tapCandidate(host, second)
        // 你 is placed before the unconverted hao, and the space then converts the rest.
        assertEquals("你hao", host.text)
        host.type(" ")
        assertEquals("你好", host.text)
    }

    @Test
    fun withoutHeldSelectionsAPartialPickGoesInAtOnce() {
        Settings.preferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hold_selections", false).commit()
        val host = ImeHost.start()
        host.type("nihao")
        tapCandidate(host, candidates(host).indexOfFirst { it.text == "你" })
        assertEquals("你hao", host.text)
        // With held selections off, 你 goes into the field at once, so the composing span starts at
        // offset 1.
        assertEquals(1, BaseInputConnection.getComposingSpanStart(host.edit.text))
        host.type(" ")
        assertEquals("你好", host.text)
    }

    @Test
    fun theStripHasAHitForEachCandidateAndTheSecondCommits() {
        val host = ImeHost.start()
        host.type("shi")
        val image = strip(host)
        val words = image.hits.filter { it.sense == null }.map { it.candidate }
        // Word hits have a null sense, and their candidate indexes must run 0, 1, 2 and so on in
        // order.
        assertEquals(words.indices.toList(), words)
        assertTrue(words.size > 3)
        tapCandidate(host, 1)
        assertEquals("时", host.text)
    }

    @Test
    fun holdingACandidateOffersItsSensesAndReleasingPicksTheFirst() {
        val host = ImeHost.start()
        host.type("nihao")
        val rect = strip(host).wordRect(0)!!
        val time = SystemClock.uptimeMillis()
        // Down and up at one point 800 ms apart, with the clock advanced between them, counts as a
        // long press on candidate 0; releasing picks its first sense.
        host.bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0))
        host.pass(800)
        host.bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 800, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0))
        ImeHost.idle()
        assertEquals("hello", host.text)
    }

    @Test
    fun theExpandedGridShowsSingleCharactersOnItsTab() {
        val host = ImeHost.start()
        host.type("nihao")
        val dp = host.bar.resources.displayMetrics.density
        // The expand button sits 23 dp from the bar's right edge; the grid's tab tapped next is 84
        // dp from the grid's right edge.
        host.tap(host.bar, host.bar.width - 23 * dp, host.bar.height - 20 * dp)
        host.layout()
        val grid = host.view("CandidateGrid")!!
        host.tap(grid, grid.width - 56 * dp - 28 * dp, 20 * dp)
        val texts = (0 until 3).map { candidateText(host, it) }
        assertTrue(texts.toString(), texts.all { it.length == 1 })
    }

    @Test
    fun aPickedCandidateComesFirstNextTime() {
        val host = ImeHost.start()
        host.type("shi")
        tapCandidate(host, 1)
        host.edit.setText("")
        // The earlier pick of candidate 1 is learned, so a space now commits 时 first.
        host.type("shi ")
        assertEquals("时", host.text)
    }

    @Test
    fun aPrivateFieldLearnsNothing() {
        // IME_FLAG_NO_PERSONALIZED_LEARNING stops the pick from being learned, so the default
        // first candidate stays.
        val host = ImeHost.start(imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING)
        host.type("shi")
        tapCandidate(host, 1)
        host.edit.setText("")
        host.type("shi ")
        assertEquals("是", host.text)
    }

    @Test
    fun punctuationIsFullWidthAndBracketsComeInPairs() {
        val host = ImeHost.start()
        host.type("nihao")
        host.touch(host.slot('，'))
        assertEquals("你好，", host.text)
        // Flicking the z key gives a pair of brackets; backspace removes both, and text typed
        // after a new flick lands between them.
        host.flick(host.slot('z'))
        assertEquals("你好，（）", host.text)
        host.touch(host.slot(Key.Backspace))
        assertEquals("你好，", host.text)
        host.flick(host.slot('z'))
        host.type("shijie ")
        assertEquals("你好，（世界）", host.text)
    }

    @Test
    fun backspaceAndEnterOutsideACompositionReachTheField() {
        // Outside a composition the enter key reaches the field as its editor action, here
        // IME_ACTION_SEARCH.
        val host = ImeHost.start(imeOptions = EditorInfo.IME_ACTION_SEARCH)
        var action = -1
        host.edit.setOnEditorActionListener { _, id, _ -> action = id; true }
        host.type("hao ")
        assertEquals("好", host.text)
        host.touch(host.slot(Key.Backspace))
        assertEquals("", host.text)
        host.type("\n")
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)
    }

    @Test
    fun fieldKindsChooseTheKeyboard() {
        // A number field commits digits directly, and a password field takes the letters raw,
        // without composing.
        val numbers = ImeHost.start(InputType.TYPE_CLASS_NUMBER)
        numbers.type("12")
        assertEquals("12", numbers.text)
        val password = ImeHost.start(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        password.type("nihao")
        assertEquals("nihao", password.text)
    }

    companion object {
        /**
         * Reads the bar's private strip field; strip() and candidates() go one level further into
         * it.
         */
        private fun bar(host: ImeHost): Any = CandidateBarView::class.java.getDeclaredField("strip").apply { isAccessible = true }.get(host.bar)

        /** What the candidate bar shows: the engine's image, and the candidates it was drawn for. */
        fun strip(host: ImeHost): StripImage = bar(host).let { it.javaClass.getDeclaredField("image").apply { isAccessible = true }.get(it) as StripImage }

        @Suppress("UNCHECKED_CAST")
        fun candidates(host: ImeHost): List<Candidate> = bar(host).let { it.javaClass.getMethod("getCandidates").invoke(it) as List<Candidate> }

        fun candidateText(host: ImeHost, index: Int): String = candidates(host)[index].text

        fun tapCandidate(host: ImeHost, index: Int) {
            val rect: RectF = strip(host).wordRect(index)!!
            // wordRect is in the strip's content coordinates, so the bar's horizontal scroll is
            // subtracted.
            host.tap(host.bar, rect.centerX() - host.bar.scrollX, rect.centerY())
        }
    }
}
