/*
 * Robolectric tests cover the data pages. These are the export and clearing of learned data,
 * sharing the log as a zip, dictionary import (including one whose page closes before it
 * finishes), rejection of an invalid file, the stats page and the vocabulary list. answer()
 * replies to the document picker a page opened with a file URI. settle() waits until no live
 * thread named with the belvovia- prefix remains, so work done off the main thread is finished
 * before the assertions.
 */
package app.belvovia.inputmethod

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import app.belvovia.inputmethod.core.AppLog
import app.belvovia.inputmethod.keyboard.layout.Key
import app.belvovia.inputmethod.settings.home.MainActivity
import app.belvovia.inputmethod.settings.page.AdvancedActivity
import app.belvovia.inputmethod.settings.page.DictionariesActivity
import app.belvovia.inputmethod.settings.page.StatsActivity
import app.belvovia.inputmethod.stub.ImeHost
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsDataTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun exportZipsTheLearnedFilesAndClearRemovesThem() {
        val host = ImeHost.start()
        // Typing first gives the export something learned to write.
        host.type("nihao ")
        val page = Robolectric.buildActivity(AdvancedActivity::class.java).setup().get()
        Pages.click(page, "导出学习数据")
        val target = File(app.cacheDir, "export.zip")
        answer(page, Uri.fromFile(target))
        // Only the entry names are checked, not their contents.
        assertTrue(entries(target).containsAll(listOf("learned.tsv", "stats.json", "vocabulary-en.json")))
        Pages.click(page, "清除学习数据")
        // Clearing asks for confirmation twice, and both dialogs are accepted with their positive
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ImeHost.idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertFalse(File(app.filesDir, "user/learned.tsv").exists())
    }

    @Test
    fun aLogLineReachesTheSharedLogs() {
        // Tests share one process but each gets a new application: start it as a new process would.
        AppLog::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(AppLog, false)
        (app as BelvoviaApp).onCreate()
        AppLog.info("marker line for sharing")
        val page = Robolectric.buildActivity(AdvancedActivity::class.java).setup().get()
        Pages.click(page, "导出日志")
        // Item 0 of the export dialog shares the logs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        settle()
        val chooser = shadowOf(page).nextStartedActivity
        // The chooser wraps the send intent in EXTRA_INTENT, and its EXTRA_STREAM URI is read as a
        // zip with all entries joined.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val text = ZipInputStream(app.contentResolver.openInputStream(uri)!!).use { zip ->
            generateSequence { zip.nextEntry }.map { zip.readBytes().decodeToString() }.joinToString("\n")
        }
        assertTrue("marker line for sharing" in text)
    }

    @Test
    fun anImportedWordIsTyped() {
        val host = ImeHost.start()
        // A line starting with # is skipped, and each entry is the word, its spaced pinyin and a
        // number, separated by tabs.
        val file = File(app.cacheDir, "words.tsv").apply { writeText("# my words\n贝沃\tbei wo\t900\n") }
        val page = Robolectric.buildActivity(DictionariesActivity::class.java).setup().get()
        Pages.click(page, "导入词库")
        answer(page, Uri.fromFile(file))
        // After the import the page reports 1 个词条.
        assertTrue(Pages.texts(page.window.decorView).any { it.startsWith("1 个词条") })
        host.type("beiwo ")
        assertEquals("贝沃", host.text)
        // A page closed while its import runs still tells the keyboard that the words changed.
        val more = File(app.cacheDir, "more.tsv").apply { writeText("沃土\two tu\t900\n") }
        val closing = Robolectric.buildActivity(DictionariesActivity::class.java).setup()
        Pages.click(closing.get(), "导入词库")
        // The picker is answered by hand, and the page is destroyed before settle(), so the import
        // ends after the page is gone.
        val request = shadowOf(closing.get()).nextStartedActivityForResult
        shadowOf(closing.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(more)))
        closing.pause().stop().destroy()
        settle()
        host.type("wotu ")
        // The second word is typed after the first, and the field shows both.
        assertEquals("贝沃沃土", host.text)
    }

    @Test
    fun importRejectsAFileWithNoValidLine() {
        val file = File(app.cacheDir, "bad.tsv").apply { writeText("just text\n") }
        val page = Robolectric.buildActivity(DictionariesActivity::class.java).setup().get()
        Pages.click(page, "导入词库")
        answer(page, Uri.fromFile(file))
        // With no valid line nothing is listed, so the page still shows its empty message.
        assertTrue(Pages.texts(page.window.decorView).contains("还没有导入的词库"))
    }

    @Test
    fun theStatsPageRatesTheCompositions() {
        val host = ImeHost.start()
        host.type("nihao")
        host.touch(host.slot(Key.Backspace))
        host.type("o ")
        host.type("hao ")
        val texts = Pages.texts(Robolectric.buildActivity(StatsActivity::class.java).setup().get().window.decorView)
        // First picks both times, one composition without backspace, 9 keys for 3 hanzi.
        assertTrue(texts.toString(), texts.containsAll(listOf("100%", "50%", "3.0")) && texts.any { it.endsWith("字/分") })
    }

    @Test
    fun typedWordsReachTheStatsAndTheVocabulary() {
        val host = ImeHost.start()
        host.type("nihao ")
        val stats = Robolectric.buildActivity(StatsActivity::class.java).setup().get()
        // Two hanzi were committed, so the stats page shows 2 字.
        assertTrue(Pages.texts(stats.window.decorView).toString(), Pages.texts(stats.window.decorView).contains("2 字"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The vocabulary tab is found by its content description; a committed 你好 adds hello there.
        val tabs = ArrayList<View>().also { main.window.decorView.findViewsWithText(it, "生词本", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        tabs.single().performClick()
        assertTrue(Pages.texts(main.window.decorView).contains("hello"))
        // Mark it known: the 已掌握 filter then finds it; remove it: the list is empty.
        Pages.click(main, "hello")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ImeHost.idle()
        Pages.click(main, "已掌握")
        assertTrue(Pages.texts(main.window.decorView).contains("hello"))
        Pages.click(main, "hello")
        // The neutral button asks for removal, and the positive button of the next dialog confirms
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        ImeHost.idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ImeHost.idle()
        assertTrue(Pages.texts(main.window.decorView).contains("还没有生词"))
    }

    /** Answers the document picker the page opened with [uri], then waits for the work it starts. */
    private fun answer(page: Activity, uri: Uri) {
        // Takes the latest picker request the page started and answers it with RESULT_OK and the
        // URI as data.
        val request = shadowOf(page).nextStartedActivityForResult
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    private fun settle() {
        // At most 250 rounds of idling plus 20 ms sleep, about 5 s of real time. On timeout it
        // falls through without failing.
        repeat(250) {
            ImeHost.idle()
            // The final idle runs anything the finished threads posted back to the main looper.
            if (Thread.getAllStackTraces().keys.none { it.name.startsWith("belvovia-") && it.isAlive }) return ImeHost.idle()
            Thread.sleep(20)
        }
    }

    private fun entries(zip: File): List<String> =
        ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry }.map { it.name }.toList() }
}
