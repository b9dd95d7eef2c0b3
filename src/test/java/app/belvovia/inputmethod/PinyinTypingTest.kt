package app.belvovia.inputmethod

import android.graphics.RectF
import app.belvovia.inputmethod.candidates.CandidateBarView
import app.belvovia.inputmethod.core.strip.StripImage
import app.belvovia.inputmethod.keyboard.layout.Key
import app.belvovia.inputmethod.stub.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinyinTypingTest {

    @Test
    fun lettersComposeAndACandidateCommits() {
        val host = ImeHost.start()
        host.type("nihao")
        assertEquals("ni'hao", host.text)
        host.touch(host.slot(Key.Backspace))
        assertEquals("ni'ha", host.text)
        host.type("o")
        host.tap(host.bar, hit(host, 0).centerX(), hit(host, 0).centerY())
        assertEquals("你好", host.text)
    }

    companion object {
        fun strip(host: ImeHost): StripImage {
            val strip = CandidateBarView::class.java.getDeclaredField("strip").apply { isAccessible = true }.get(host.bar)
            return strip.javaClass.getDeclaredField("image").apply { isAccessible = true }.get(strip) as StripImage
        }

        fun hit(host: ImeHost, candidate: Int): RectF = strip(host).wordRect(candidate)!!
    }
}
