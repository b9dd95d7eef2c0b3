/*
 * Robolectric tests cover the clipboard panel, the phrase editor, the panel that splits a clip
 * into pieces, the emoji catalog, and ClipboardStore's limit and phrase indexing. Each panel is
 * drawn into a bitmap so that its private rects and offset arrays are filled, then read by
 * reflection through field(). tabX and field() sit in the companion because other test classes use
 * them too. The store tests call ClipboardStore directly, without a keyboard host.
 */
package app.belvovia.inputmethod

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.RectF
import android.view.View
import app.belvovia.inputmethod.core.store.Catalog
import app.belvovia.inputmethod.core.store.ClipboardStore
import app.belvovia.inputmethod.settings.ToolbarTool
import app.belvovia.inputmethod.stub.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PanelsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun copy(text: String) {
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", text))
        // Lets queued main-looper work run before the panel is opened.
        ImeHost.idle()
    }

    /** Taps row [i] of a panel's list: the list rect and the rows' tops are where the panel drew them. */
    private fun tapRow(host: ImeHost, panel: View, i: Int, x: Float = panel.width / 3f) {
        val list = field(panel, "list") as RectF
        val tops = field(panel, "tops") as FloatArray
        // tops are offsets from list.top, so the tap lands 20 px below the row's top edge.
        host.tap(panel, x, list.top + tops[i] + 20f)
    }

    private fun draw(view: View) = view.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)))

    @Test
    fun aCopiedTextIsListedAndATapPastesIt() {
        val host = ImeHost.start()
        copy("下午三点开会")
        host.tool(ToolbarTool.CLIPBOARD)
        val panel = host.view("ClipboardPanel")!!
        draw(panel)
        tapRow(host, panel, 0)
        assertEquals("下午三点开会", host.text)
    }

    /** Clipboard panel → 常用语 → add: the phrase editor. */
    private fun openPhraseEditor(host: ImeHost): View {
        host.tool(ToolbarTool.CLIPBOARD)
        val panel = host.view("ClipboardPanel")!!
        val density = panel.resources.displayMetrics.density
        draw(panel)
        // Tab 1 of the strip named tabs, at 20 dp from the top, then the add button 20 dp in from
        // the top-right corner.
        host.tap(panel, tabX(panel, "tabs", 1), 20f * density)
        draw(panel)
        host.tap(panel, panel.width - 20f * density, 20f * density)
        host.layout()
        return host.view("PhraseEditor")!!
    }

    @Test
    fun aPhraseAddedInTheEditorIsOfferedForItsCode() {
        val host = ImeHost.start()
        val editor = openPhraseEditor(host)
        val density = editor.resources.displayMetrics.density
        host.type("nihao ")
        // The phrase typed first goes in, the tap near the bottom-left is where the code nh is
        // then typed, and the top-right tap saves.
        host.tap(editor, 30f * density, editor.height - 20f * density)
        host.type("nh")
        host.tap(editor, editor.width - 20f * density, 10f * density)
        host.layout()
        assertEquals(listOf("你好"), ClipboardStore.phrases(app).phrases.map { it.text })
        host.type("nh")
        // The saved phrase must be among the first three candidates for its code nh.
        assertTrue((0 until 3).any { PinyinTypingTest.candidateText(host, it) == "你好" })
    }

    @Test
    fun aNewGroupNameTypedInPinyinIsKept() {
        val host = ImeHost.start()
        val editor = openPhraseEditor(host)
        val density = editor.resources.displayMetrics.density
        host.type("nihao ")
        // The bottom-right tap starts a new group name, which is typed in pinyin and kept as the
        // converted hanzi.
        host.tap(editor, editor.width - 20f * density, editor.height - 20f * density)
        host.type("gongzuo ")
        host.tap(editor, editor.width - 20f * density, 10f * density)
        assertTrue(ClipboardStore.phrases(app).groups.contains("工作"))
    }

    @Test
    fun piecesOfAClipAreComposedIntoTheField() {
        val host = ImeHost.start()
        copy("今天天气好 ok")
        host.tool(ToolbarTool.CLIPBOARD)
        val panel = host.view("ClipboardPanel")!!
        val dp = panel.resources.displayMetrics.density
        draw(panel)
        // Tapping 25 dp from the right end of row 0 opens that row's actions below it.
        tapRow(host, panel, 0, x = panel.width - 25 * dp)
        draw(panel)
        val list = field(panel, "list") as RectF
        val bottom = list.top + (field(panel, "bottoms") as FloatArray)[0]
        // Four action columns after a 24 dp margin: on a panel 360 dp wide the column is min(96,
        // 312/4) = 78 dp, so the tap at 2.5 columns lands at 219 dp.
        val column = minOf(96 * dp, (panel.width - 48 * dp) / 4)
        host.tap(panel, 24 * dp + column * 2.5f, bottom - 20 * dp)
        host.layout()
        val pieces = host.view("PiecesPanel")!!
        draw(pieces)
        // The clip is split into words, the lone 好, the space and the Latin run.
        assertEquals(listOf("今天", "天气", "好", " ", "ok"), field(pieces, "pieces"))
        val area = field(pieces, "area") as RectF
        val lefts = field(pieces, "lefts") as FloatArray
        val tops = field(pieces, "tops") as FloatArray
        // Taps the first two pieces, then the button near the bottom-right commits them in that
        // order.
        for (i in 0..1) host.tap(pieces, lefts[i] + 5 * dp, area.top + tops[i] + 5 * dp)
        host.tap(pieces, pieces.width - 40 * dp, pieces.height - 20 * dp)
        assertEquals("今天天气", host.text)
    }

    @Test
    fun anEmojiIsCommittedAndComesUnderRecentlyUsed() {
        val host = ImeHost.start()
        host.tool(ToolbarTool.EMOJI)
        val panel = host.view("CatalogPanel")!!
        draw(panel)
        val grid = field(panel, "grid") as RectF
        // Eight columns with square cells: width/16 is half a cell, so this taps the center of
        // column 4 in the first row.
        host.tap(panel, grid.left + grid.width() / 16 + grid.width() / 8 * 4, grid.top + grid.width() / 16)
        assertEquals("👍", host.text)
        assertEquals(listOf("👍"), Catalog.common(app, "表情"))
        assertEquals(5, Catalog.skinTones("👍").size)
    }

    @Test
    fun theClipboardStoreKeepsItsLimitAndEditsOnlyWhatWasOpened() {
        ClipboardStore.add(app, "一", 2)
        ClipboardStore.add(app, "二", 2)
        // With a limit of 2 the newest comes first and the oldest, 一, is dropped.
        assertEquals(listOf("三", "二"), ClipboardStore.add(app, "三", 2).map { it.text })
        // The index went stale: the edit finds the text it was opened on.
        assertEquals(listOf("三", "贰"), ClipboardStore.edit(app, 0, "二", "贰", 2).map { it.text })
        // Index 0 now holds 三, so an edit opened on 二 is matched by its text; text that is absent
        // leaves the list unchanged.
        assertEquals(listOf("三", "贰"), ClipboardStore.edit(app, 0, "不在", "X", 2).map { it.text })
    }

    @Test
    fun phraseIndicesAreGlobalAcrossGroups() {
        ClipboardStore.addPhrase(app, "甲", "工作", "")
        ClipboardStore.addPhrase(app, "乙", "", "")
        // Index 1 counts across groups, so it names 乙 even though 乙 is in another group.
        val page = ClipboardStore.phraseToTop(app, 1)
        assertEquals(listOf("乙", "甲"), page.phrases.map { it.text })
        // groups then lists 常用 before 工作.
        assertEquals(listOf("常用", "工作"), page.groups)
        // After the move 乙 is at index 0, so removing index 0 leaves only 甲.
        assertEquals(listOf("甲"), ClipboardStore.removePhrase(app, 0).phrases.map { it.text })
    }

    companion object {
        /** Where a panel's tab strip drew tab [index]. */
        fun tabX(panel: View, name: String, index: Int): Float {
            // The strip object is read by reflection, and its indexAt and getBounds methods are
            // called the same way.
            val tabs = field(panel, name)!!
            val at = tabs.javaClass.getMethod("indexAt", Float::class.javaPrimitiveType, Float::class.javaPrimitiveType)
            val y = (tabs.javaClass.getMethod("getBounds").invoke(tabs) as RectF).centerY()
            // Scans x from 0 across the panel at the strip's vertical center and returns the first
            // x mapped to index, plus 10 px to land inside the tab. first throws if no x matches.
            return (0 until panel.width).first { at.invoke(tabs, it.toFloat(), y) == index }.toFloat() + 10f
        }

        /**
         * getDeclaredField sees only the class's own fields, so the loop climbs the superclass
         * chain until a class declares the name.
         */
        fun field(target: Any, name: String): Any? {
            var type: Class<*>? = target.javaClass
            while (type != null) {
                // A missing field throws, and runCatching swallows it so the search moves on to
                // the superclass; a field that is present returns its value, which may be null.
                runCatching { return type!!.getDeclaredField(name).apply { isAccessible = true }.get(target) }
                type = type.superclass
            }
            // The name was not found on any class up to Object.
            error("no field $name")
        }
    }
}
