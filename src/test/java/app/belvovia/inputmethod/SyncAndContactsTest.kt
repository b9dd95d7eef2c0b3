/*
 * Runs two sync nodes in one test process, the app's own and a second one kept in a cache folder,
 * to check pairing, clipboard copies flowing both ways and unpairing, then checks contact names
 * and details as candidates and the contacts dictionary's permission request. The other phone's
 * history is read straight from its file through ClipboardFile.handle. until() polls with real
 * sleeps and host passes, because the nodes work on their own threads. stop() runs after every
 * test so neither node outlives it.
 */
package app.belvovia.inputmethod

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import app.belvovia.inputmethod.core.store.ClipboardStore
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.page.ClipboardSyncActivity
import app.belvovia.inputmethod.settings.page.DictionariesActivity
import app.belvovia.inputmethod.stub.AddressBook
import app.belvovia.inputmethod.stub.ClipboardFile
import app.belvovia.inputmethod.stub.ImeHost
import app.belvovia.inputmethod.stub.SyncNode
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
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
class SyncAndContactsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val otherDir = File(RuntimeEnvironment.getApplication().cacheDir, "other-phone").path
    private val other = SyncNode(otherDir, "另一台手机", "Pixel", 50, port = 0)

    @After
    fun stop() {
        // Stops the second node and, when a test started one, the app's node; current is null
        // otherwise.
        other.stop()
        SyncNode.current?.stop()
    }

    private fun otherHistory(): List<String> {
        // Sends a list operation for up to 50 entries and keeps only each entry's text; the
        // assertion below expects the newest copy first.
        val a = JSONArray(ClipboardFile.handle(otherDir, """{"op":"list"}""", 50))
        return (0 until a.length()).map { a.getJSONObject(it).optString("text") }
    }

    /**
     * At most 100 rounds of a 40 ms sleep and a host pass, about 4 s of sleeping; rounds after
     * done() turns true do nothing, and a timeout is not reported here, so the assertion that
     * follows shows the failure.
     */
    private fun until(host: ImeHost, done: () -> Boolean) = repeat(100) { if (!done()) { Thread.sleep(40); host.pass(100) } }

    @Test
    fun pairedPhonesShareTheirCopies() {
        val host = ImeHost.start()
        val page = Robolectric.buildActivity(ClipboardSyncActivity::class.java).setup().get()
        Pages.click(page, "剪贴板同步")
        Pages.click(page, "显示配对码")
        // single() throws unless exactly one shown text is a six-digit code.
        val code = Pages.texts(page).single { it.matches(Regex("\\d{6}")) }
        // Joins over loopback on the port the app's node is listening on.
        other.join("127.0.0.1:${SyncNode.current!!.port}", code)
        until(host) { "已与另一台手机配对" in Pages.texts(page) }
        assertTrue(Pages.texts(page).toString(), "已与另一台手机配对" in Pages.texts(page))

        // The copy is written into the other phone's file and then announced with changed(), just
        // as a new copy on that phone would be.
        ClipboardFile.add(otherDir, "来自另一台手机", 50)
        other.changed()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        until(host) { clipboard.primaryClip?.getItemAt(0)?.text == "来自另一台手机" }
        assertEquals("来自另一台手机", clipboard.primaryClip?.getItemAt(0)?.text)
        assertEquals("来自另一台手机", ClipboardStore.list(app, 50).first().text)
        // The neon edge line ran for the sync.
        assertTrue(PanelsTest.field(host.view("NeonEdgeView")!!, "startedAt") as Long > 0L)

        clipboard.setPrimaryClip(ClipData.newPlainText("", "本机复制"))
        until(host) { "本机复制" in otherHistory() }
        assertEquals(listOf("本机复制", "来自另一台手机"), otherHistory())

        // After the page is recreated, a fresh page is built, the peer is clicked by its name and
        // the dialog's positive button confirms the removal; the peer list must then be empty.
        page.recreate()
        val shown = Robolectric.buildActivity(ClipboardSyncActivity::class.java).setup().get()
        Pages.click(shown, "另一台手机")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ImeHost.idle()
        assertEquals(0, JSONObject(SyncNode.current!!.devices()).getJSONArray("peers").length())
    }

    @Test
    fun aContactNameComesUpWithItsBadgeAndThenItsNumber() {
        AddressBook.install(AddressBook.Person("张三", phones = listOf("+1 (555) 123-4567"), emails = listOf("zhang@example.com")))
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // commit() writes synchronously, so the keyboard started next reads both switches on.
        Settings.preferences(app).edit().putBoolean("contacts", true).putBoolean("contact_details", true).commit()
        val host = ImeHost.start()
        host.type("zhangsan")
        val candidates = PinyinTypingTest.candidates(host)
        // If the name is missing, indexOfFirst gives -1 and the lookup on the next line throws.
        val index = candidates.indexOfFirst { it.text == "张三" }
        assertTrue(candidates[index].contact)
        PinyinTypingTest.tapCandidate(host, index)
        assertEquals("张三", host.text)
        assertEquals("+15551234567", PinyinTypingTest.candidateText(host, 0))
        PinyinTypingTest.tapCandidate(host, 0)
        // The number is added after the committed name, not in place of it.
        assertEquals("张三+15551234567", host.text)
    }

    @Test
    fun theContactsDictionaryAsksForTheAddressBook() {
        val page = Robolectric.buildActivity(DictionariesActivity::class.java).setup().get()
        Pages.click(page, "联系人词库")
        // Robolectric records the request rather than showing a system dialog, so the test grants
        // the permission and delivers the result to the page itself.
        val request = shadowOf(page).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Granting contacts turns on both the dictionary and the details switch; one more click
        // turns the details off again.
        assertTrue(Settings.load(app).contacts)
        assertTrue(Settings.load(app).contactDetails)
        Pages.click(page, "联系人详情")
        assertFalse(Settings.load(app).contactDetails)
    }
}
