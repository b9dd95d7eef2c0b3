/*
 * Robolectric checks of the settings app: the home page, tab switching through views found by
 * content description, and the about page's name and version texts.
 */
package app.belvovia.inputmethod

import android.view.View
import app.belvovia.inputmethod.settings.home.MainActivity
import app.belvovia.inputmethod.settings.page.AboutActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsAppTest {

    @Test
    fun homeOpensFirstAndTheTabsSwitchPages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The home page opens first, so its enable prompt is among the visible texts.
        assertTrue("启用贝沃输入法" in Pages.texts(root))
        tab(root, "生词本").performClick()
        assertTrue("还没有生词" in Pages.texts(root))
        tab(root, "设置").performClick()
        assertTrue(Pages.texts(root).containsAll(listOf("输入", "键盘", "外观", "词库")))
        assertFalse("还没有生词" in Pages.texts(root))
    }

    @Test
    fun aboutShowsNameAndVersion() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val texts = Pages.texts(activity.window.decorView)
        assertTrue(texts.toString(), "贝沃输入法" in texts)
        assertTrue(texts.toString(), "版本 0.3.4" in texts)
    }

    private fun tab(root: View, label: String): View =
        ArrayList<View>().also { root.findViewsWithText(it, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
}
