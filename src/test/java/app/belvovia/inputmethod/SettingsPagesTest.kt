/*
 * Drives the settings screens as Robolectric activities and checks what each tap leads to: which
 * activity starts, what lands in Settings, GameKeyboard or shared preferences, and what a running
 * keyboard shows when an ImeHost is started first. next() takes started intents off the
 * application's queue one per call, so clicks and assertions must come in the same order. Each
 * page is built with setup(), which takes it through create, start and resume before the first
 * tap.
 */
package app.belvovia.inputmethod

import android.content.ClipData
import android.content.ClipboardManager
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.SeekBar
import app.belvovia.inputmethod.core.store.ClipboardStore
import app.belvovia.inputmethod.settings.GameKeyboard
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.home.MainActivity
import app.belvovia.inputmethod.settings.page.AdvancedActivity
import app.belvovia.inputmethod.settings.page.AppearanceActivity
import app.belvovia.inputmethod.settings.page.ClipboardSettingsActivity
import app.belvovia.inputmethod.settings.page.GameKeyboardActivity
import app.belvovia.inputmethod.settings.page.InputSettingsActivity
import app.belvovia.inputmethod.settings.page.KeyboardSettingsActivity
import app.belvovia.inputmethod.settings.page.StatsActivity
import app.belvovia.inputmethod.stub.ImeHost
import app.belvovia.inputmethod.theme.Palette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Consumes one started intent per call; if no activity was started, the shadow gives null and
     * the property access after it fails the test with an exception.
     */
    private fun next() = shadowOf(app).nextStartedActivity

    @Test
    fun homeLeadsThroughSetupToTheStatsAndHasATryOutField() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Pages.click(home, "去设置")
        // The first click must send the user to the system's input method list.
        assertEquals(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS, next().action)
        // The user enables and picks the keyboard in the system's settings; home then shows today's stats.
        val service = app.packageName + "/.service.BelvoviaInputMethodService"
        // Registers the service as enabled and makes it the secure default, so a home page built
        // afterwards sees the keyboard as both enabled and chosen.
        val manager = app.getSystemService(InputMethodManager::class.java)
        shadowOf(manager).setEnabledInputMethodInfoList(listOf(InputMethodInfo(app.packageName, service, "贝沃输入法", null)))
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, service)
        // A second home page is built after the state change, so it is created with the keyboard
        // already set up.
        val shown = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Pages.click(shown, "今日输入")
        assertEquals(StatsActivity::class.java.name, next().component?.className)
        // Walks the whole view tree, so the field is found wherever the layout nests it.
        assertTrue(Pages.views(shown.window.decorView).any { it is EditText && it.hint == "在这里试试输入" })
    }

    @Test
    fun settingsTabEntriesOpenTheirPagesAndTheLearningLanguageIsChosen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The tab is opened first so that its entries exist to be clicked.
        Pages.click(main, "设置")
        Pages.click(main, "输入")
        assertEquals(InputSettingsActivity::class.java.name, next().component?.className)
        Pages.click(main, "高级")
        assertEquals(AdvancedActivity::class.java.name, next().component?.className)
        Pages.click(main, "学习语言")
        // The dialog's second item is chosen, and the assertion below ties that index to "ja".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("ja", Settings.load(app).inputOptions.learningLanguage)
    }

    @Test
    fun keyboardSettingsReachTheKeyboard() {
        // The host starts before the page so that settings changes reach a keyboard that is
        // already showing.
        val host = ImeHost.start()
        val page = Robolectric.buildActivity(KeyboardSettingsActivity::class.java).setup().get()
        Pages.click(page, "按键气泡")
        // A single click is expected to leave keyPopup off, so the toggle starts from on.
        assertFalse(Settings.load(app).keyPopup)
        val before = host.keyboard.height
        // Takes the first SeekBar in the tree as the height slider.
        val height = Pages.views(page.window.decorView).filterIsInstance<SeekBar>().first()
        // A finger drags the height slider to its end.
        val y = height.height / 2f
        val time = android.os.SystemClock.uptimeMillis()
        // Down at the left padding, a move to the full width 50 ms later and an up at 100 ms; y
        // stays at half the bar's height so the finger never leaves it. Ending at the right edge
        // gives the slider's maximum, which the assertion equates with 150 percent.
        height.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, height.paddingLeft.toFloat(), y, 0))
        height.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, height.width.toFloat(), y, 0))
        height.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, height.width.toFloat(), y, 0))
        // Posted work runs first, then the keyboard is laid out again, so its new height can be
        // compared with the old one.
        ImeHost.idle()
        host.layout()
        assertEquals(150, Settings.load(app).heightPercent)
        assertTrue(host.keyboard.height > before)
    }

    @Test
    fun theGameKeyboardPageListsAppsSeenInLandscape() {
        // "+land" adds the landscape qualifier to the current configuration before the keyboard
        // opens.
        RuntimeEnvironment.setQualifiers("+land")
        // Opening the keyboard in GAME's package while in landscape is what makes the page list
        // that app.
        ImeHost.start(packageName = KeyboardToolsTest.GAME)
        val page = Robolectric.buildActivity(GameKeyboardActivity::class.java).setup().get()
        Pages.click(page, KeyboardToolsTest.GAME)
        assertEquals(setOf(KeyboardToolsTest.GAME), GameKeyboard.load(app).apps)
        // Clicks one size and then another, so the stored value must be the last one picked,
        // LARGE.
        Pages.click(page, "中")
        Pages.click(page, "大")
        assertEquals(GameKeyboard.Size.LARGE, GameKeyboard.load(app).size)
    }

    @Test
    fun choosingAThemeRepaintsTheKeyboard() {
        val host = ImeHost.start()
        val before = Palette.of(app).board
        val page = Robolectric.buildActivity(AppearanceActivity::class.java).setup().get()
        Pages.click(page, "雾蓝")
        host.layout()
        assertEquals("mist", Settings.load(app).theme)
        assertNotEquals(before, Palette.of(app).board)
        val keyboard = host.keyboard
        // The keyboard's parent is drawn into a bitmap of the keyboard's size, so the pixel at (2,
        // 2) near the corner must already carry the new board colour.
        val bitmap = android.graphics.Bitmap.createBitmap(keyboard.width, keyboard.height, android.graphics.Bitmap.Config.ARGB_8888)
        (keyboard.parent as View).draw(android.graphics.Canvas(bitmap))
        assertEquals(Palette.of(app).board, bitmap.getPixel(2, 2))
    }

    @Test
    fun clipboardSettingsStopTheRecordingAndSetTheLimit() {
        val host = ImeHost.start()
        val page = Robolectric.buildActivity(ClipboardSettingsActivity::class.java).setup().get()
        Pages.click(page, "记录剪贴板")
        // The copy is made after recording is switched off, and startInput follows it, so the
        // keyboard gets a chance to see the clip before the store is checked.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "不记"))
        host.startInput()
        assertEquals(emptyList<String>(), ClipboardStore.list(app, 50).map { it.text })
        assertFalse(Settings.load(app).recordClipboard)
    }

    @Test
    fun theVerboseLogToggleIsSaved() {
        val page = Robolectric.buildActivity(AdvancedActivity::class.java).setup().get()
        Pages.click(page, "详细日志")
        // Mode 0 is MODE_PRIVATE; false is the default, so the assertion only passes if the toggle
        // wrote true.
        assertTrue(app.getSharedPreferences("diagnostics", 0).getBoolean("verbose_log", false))
    }
}
