package app.belvovia.inputmethod

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.belvovia.inputmethod.settings.home.MainActivity
import app.belvovia.inputmethod.settings.page.AboutActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsAppTest {

    @Test
    fun aboutShowsNameAndVersion() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val texts = texts(activity.window.decorView)
        assertTrue(texts.toString(), "贝沃输入法" in texts)
        assertTrue(texts.toString(), "版本 0.3.4" in texts)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
