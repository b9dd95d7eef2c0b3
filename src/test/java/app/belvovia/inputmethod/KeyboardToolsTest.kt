/*
 * Robolectric tests cover the keyboard's tools. These are the clipboard panel and the back key,
 * toolbar editing saved to Settings, the keyboard picker, the resize grip, the settings tool, and
 * the floating frame for games in landscape. Each panel is drawn into a bitmap first so that its
 * private layout fields hold positions, and these are read by reflection through PanelsTest.field.
 * Taps are then placed in dp from those rects, assuming grids of five columns.
 */
package app.belvovia.inputmethod

import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import app.belvovia.inputmethod.settings.GameKeyboard
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.ToolbarTool
import app.belvovia.inputmethod.settings.home.MainActivity
import app.belvovia.inputmethod.stub.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardToolsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Draws into an ARGB bitmap the size of the view, so that the panels compute their rects. The
     * rects are read only after this call.
     */
    private fun draw(view: View) = view.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)))

    /** Opens the function panel from the logo and taps its feature [index] in the grid. */
    private fun feature(host: ImeHost, index: Int) {
        // The logo sits 20 dp in from the bar's left edge, at half the bar's height.
        host.tap(host.bar, 20f * app.resources.displayMetrics.density, host.bar.height / 2f)
        host.layout()
        val panel = host.view("FunctionPanel")!!
        draw(panel)
        val card = PanelsTest.field(panel, "card") as RectF
        // cellHeight is a private method, called through reflection.
        val cellHeight = panel.javaClass.getDeclaredMethod("cellHeight").apply { isAccessible = true }.invoke(panel) as Float
        val dp = app.resources.displayMetrics.density
        // Five columns: index 6 is column 1, row 1, so x = left + width/5 × 1.5 and y = top + 8 dp
        // + cellHeight × 1.5.
        host.tap(panel, card.left + card.width() / 5 * (index % 5 + 0.5f), card.top + 8 * dp + cellHeight * (index / 5 + 0.5f))
        host.layout()
    }

    @Test
    fun theToolbarOpensPanelsAndIsCustomisedAndSaved() {
        val host = ImeHost.start()
        host.tool(ToolbarTool.CLIPBOARD)
        assertTrue(host.view("ClipboardPanel") != null)
        // The back key closes the open panel, so it is gone from the view tree after layout.
        host.service.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK))
        host.layout()
        assertNull(host.view("ClipboardPanel"))

        // Entry 6 of the function grid opens the toolbar editor.
        feature(host, 6)
        val panel = host.view("ToolbarPanel")!!
        draw(panel)
        val card = PanelsTest.field(panel, "card") as RectF
        val dp = app.resources.displayMetrics.density
        // 全部工具 starts below the placed ones: 34 dp of title, two rows of 68 dp, then its own title.
        val allTop = card.top + 34 * dp + 2 * 68 * dp + 34 * dp
        val phrases = ToolbarTool.entries.indexOf(ToolbarTool.PHRASES)
        // Five cells per row, each 68 dp tall: for example, an index of 7 gives row 1, so cellY =
        // allTop + 102 dp.
        val cellY = allTop + 68 * dp * (phrases / 5 + 0.5f)
        // The cell lies below the fold: scroll the card up until it shows.
        if (cellY > card.bottom) host.drag(panel, card.centerX(), card.bottom - 10f, card.centerX(), card.bottom - 10f - (cellY - card.bottom + 40 * dp))
        val scroll = PanelsTest.field(panel, "scroll")!!
        val offset = scroll.javaClass.getMethod("getOffset").invoke(scroll) as Float
        // The card is scrolled by offset, so the cell's y in view space is cellY minus offset.
        host.tap(panel, card.left + card.width() / 5 * (phrases % 5 + 0.5f), cellY - offset)
        host.tap(panel, 20 * dp, 10 * dp)
        // After the tap near the top-left corner, the saved toolbar must be DEFAULT with PHRASES
        // appended at the end.
        assertEquals(ToolbarTool.DEFAULT + ToolbarTool.PHRASES, Settings.load(app).toolbar)
    }

    @Test
    fun theKeyboardPickerSwitchesLayoutsAndLanguages() {
        val host = ImeHost.start()
        fun pick(index: Int) {
            host.tool(ToolbarTool.KEYBOARDS)
            val panel = host.view("KeyboardPickerPanel")!!
            draw(panel)
            val card = PanelsTest.field(panel, "card") as RectF
            // Picker cells are 90 dp tall, but never taller than half the card.
            val cellHeight = minOf(90 * app.resources.displayMetrics.density, card.height() / 2)
            host.tap(panel, card.left + card.width() / 5 * (index % 5 + 0.5f), card.top + 8 * app.resources.displayMetrics.density + cellHeight * (index / 5 + 0.5f))
            host.layout()
        }
        pick(0)
        assertEquals(Settings.Layout.NINE_KEY, Settings.load(app).layout)
        // NINE_KEY shows digit keys, so at least one slot holds a Key.Digit.
        assertTrue(host.slots().any { it.key is app.belvovia.inputmethod.keyboard.layout.Key.Digit })
        // Entry 6 is the layout on which typing "nihon " gives 日本.
        pick(6)
        host.type("nihon ")
        assertEquals("日本", host.text)
    }

    @Test
    fun draggingTheGripResizesTheKeyboard() {
        val host = ImeHost.start()
        val before = host.keyboard.height
        host.tool(ToolbarTool.RESIZE)
        // Dragging the grip 200 px up from the bar's center must raise heightPercent above 100 and
        // make the keyboard taller.
        host.drag(host.bar, host.bar.width / 2f, host.bar.height / 2f, host.bar.width / 2f, host.bar.height / 2f - 200f)
        host.layout()
        assertTrue(Settings.load(app).heightPercent > 100)
        assertTrue(host.keyboard.height > before)
    }

    @Test
    fun theSettingsToolOpensTheSettingsTab() {
        // Puts SETTINGS on the toolbar so the tool can be tapped.
        Settings.preferences(app).edit().putString("toolbar", "SETTINGS").commit()
        val host = ImeHost.start()
        host.tool(ToolbarTool.SETTINGS)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // The settings tool opens MainActivity on tab 2; -1 would mean the extra is missing.
        assertEquals(2, started.getIntExtra(MainActivity.EXTRA_TAB, -1))
    }

    @Test
    fun aGameInLandscapeGetsTheFloatingFrame() {
        // Landscape plus a package in game_apps gives the GameFrame input view.
        RuntimeEnvironment.setQualifiers("+land")
        Settings.preferences(app).edit().putStringSet("game_apps", setOf(GAME)).commit()
        val host = ImeHost.start(packageName = GAME)
        assertEquals("GameFrame", host.inputView.javaClass.simpleName)
        host.type("nihao ")
        assertEquals("你好", host.text)

        val header = ImeHost.findNamed(host.inputView, "Header") as ViewGroup
        // Dragging the header 300 px to the left stores a position for that package.
        host.drag(header, header.width / 2f, header.height / 2f, header.width / 2f - 300f, header.height / 2f)
        assertNotEquals(null, GameKeyboard.position(app, GAME))
        val buttons = header.getChildAt(0) as ViewGroup
        // The header's first button sets the transparency to 60, and tapping the second goes back
        // to the normal input view.
        buttons.getChildAt(0).performClick()
        assertEquals(60, GameKeyboard.load(app).transparency)
        val normal = buttons.getChildAt(1)
        host.tap(normal, normal.width / 2f, normal.height / 2f)
        host.layout()
        assertNotEquals("GameFrame", host.inputView.javaClass.simpleName)
    }

    companion object {
        const val GAME = "com.example.game"
    }
}
