/*
 * Robolectric tests drive the cloud-model features against a local ModelServer that accepts only
 * KEY and answers for MODEL. They cover the settings page's connection test, the translate tool on
 * the bar, the selected-text translator and model candidates and glosses while composing.
 * configure() writes what the cloud page would save, and the tests that skip it check that each
 * feature leads to the cloud page instead. The model answers on its own threads, so waitFor and
 * letTimePass alternate between advancing the main looper's clock and sleeping for real.
 */
package app.belvovia.inputmethod

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.belvovia.inputmethod.cloud.CloudConfig
import app.belvovia.inputmethod.cloud.SecretStore
import app.belvovia.inputmethod.keyboard.layout.Key
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.ToolbarTool
import app.belvovia.inputmethod.settings.page.CloudSettingsActivity
import app.belvovia.inputmethod.stub.ImeHost
import app.belvovia.inputmethod.stub.KeyStoreStub
import app.belvovia.inputmethod.stub.ModelServer
import app.belvovia.inputmethod.translate.ProcessTextActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class CloudTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test starts its own server here, and
     * stop() closes it afterwards.
     */
    private val server = ModelServer(KEY, MODEL).start()

    /**
     * Runs before each test, so the stub is in place before any SecretStore call in the test body.
     */
    @Before
    fun keystore() = KeyStoreStub.install()

    @After
    fun stop() = server.close()

    /** The cloud settings as the cloud page saves them. */
    private fun configure() {
        CloudConfig.set(app, CloudConfig.KEY_BASE_URL, server.baseUrl)
        CloudConfig.set(app, CloudConfig.KEY_MODEL, MODEL)
        SecretStore.save(app, KEY)
    }

    /** Lets time pass on the main thread until [done], while the model answers on its own threads. */
    private fun waitFor(done: () -> Boolean) {
        // At most 100 rounds of 100 ms looper time plus 40 ms of real sleep, which is about 10 s
        // virtual and 4 s real. On timeout it returns without failing, and the caller's assertion
        // reports the failure.
        repeat(100) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(40)
        }
    }

    /** Lets the model answer what was asked, and the main thread poll for it. */
    private fun letTimePass() = repeat(15) {
        // Fixed 15 rounds with no condition, for when the test expects nothing to arrive or only
        // wants a pending request answered before it types again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        Thread.sleep(40)
    }

    @Test
    fun theSettingsPageTestsTheModelWithTheKeyItHolds() {
        val page = Robolectric.buildActivity(CloudSettingsActivity::class.java).setup().get()
        Pages.enter(page, "接口地址", server.baseUrl)
        Pages.enter(page, "模型", MODEL)
        Pages.enter(page, "密钥", "wrong-key")
        Pages.click(page, "测试")
        // Both outcome messages start with 连接, so the wait ends on failure as well as on success.
        waitFor { Pages.texts(page).any { it.startsWith("连接") } }
        // With the wrong key the server replies HTTP 401, and the page shows the status and body
        // after 连接失败：.
        assertTrue(Pages.texts(page).toString(), Pages.texts(page).contains("连接失败：HTTP 401: invalid api key"))
        Pages.enter(page, "密钥", KEY)
        // The test now runs with the key just entered in the dialog, and the reply names the model
        // before the answer OK.
        Pages.click(page, "测试")
        waitFor { Pages.texts(page).any { it.startsWith("连接") } }
        assertTrue(Pages.texts(page).contains("连接成功（$MODEL）：OK"))
        Pages.click(page, "清除密钥")
        // 清除密钥 removes the stored key, so SecretStore.load returns null.
        assertEquals(null, SecretStore.load(app))
    }

    @Test
    fun theTranslateBarPutsTheTranslationInTheField() {
        configure()
        val host = ImeHost.start()
        host.tool(ToolbarTool.TRANSLATE)
        host.type("nihao shijie ")
        // With the translate tool active, the committed pinyin is replaced in the field by the
        // model's translation once it arrives.
        waitFor { host.text == "hello world" }
        assertEquals("hello world", host.text)
        host.type("\n")
        // The translation must stay in the field after the enter key and a restarted input
        // session.
        host.startInput(restarting = true)
        assertEquals("hello world", host.text)
    }

    @Test
    fun withoutSettingsTheTranslateToolOpensTheCloudPage() {
        val host = ImeHost.start()
        host.tool(ToolbarTool.TRANSLATE)
        // No cloud settings were saved, so a tap in the middle of the bar starts
        // CloudSettingsActivity instead of translating.
        host.tap(host.bar, host.bar.width / 2f, host.bar.height / 2f)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CloudSettingsActivity::class.java.name, started.component?.className)
    }

    @Test
    fun selectedTextIsTranslatedAndReplaced() {
        configure()
        val controller = Robolectric.buildActivity(ProcessTextActivity::class.java,
            Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "今天天气很好"))
        val page = controller.setup().get()
        waitFor { "today weather very good" in Pages.texts(page) }
        Pages.click(page, "替换")
        // 替换 finishes the page with RESULT_OK and returns the translation in EXTRA_PROCESS_TEXT.
        val result = shadowOf(page).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertEquals("today weather very good", result.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
    }

    @Test
    fun withoutSettingsTheSelectionTranslatorLeadsToTheCloudPage() {
        val page = Robolectric.buildActivity(ProcessTextActivity::class.java,
            Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "你好")).setup().get()
        assertTrue(Pages.texts(page).contains("翻译需要先设置云端模型。"))
        Pages.click(page, "去设置")
        assertEquals(CloudSettingsActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
    }

    @Test
    fun modelCandidatesAndGlossesComeWhileComposingButNotOffWifi() {
        configure()
        // cloud_wifi_only is off here, so the default network is allowed to reach the model.
        Settings.preferences(app).edit().putBoolean("cloud_predict", true).putBoolean("cloud_wifi_only", false)
            .putBoolean("gloss_fill", true).commit()
        val host = ImeHost.start()
        host.type("jintian")
        waitFor { "今天天气" in candidates(host) }
        assertTrue("今天天气" in candidates(host))
        // The table has no gloss for 很: the model's comes with the next frame.
        host.type(" hen")
        // A gloss counts as shown when the strip has a hit for candidate 0 with sense 0.
        val glossed = { PinyinTypingTest.strip(host).hits.any { it.candidate == 0 && it.sense == 0 } }
        // Up to 20 tries: let the model answer, then delete and retype n so a new frame is built
        // that can carry the model's gloss.
        repeat(20) {
            if (!glossed()) {
                letTimePass()
                host.touch(host.slot(Key.Backspace))
                host.type("n")
            }
        }
        assertEquals("很", candidates(host)[0])
        assertTrue(glossed())

        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The active network is reported as cellular only, so with cloud_wifi_only on no model
        // request should go out.
        val cellular = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cellular)
        Settings.preferences(app).edit().putBoolean("cloud_wifi_only", true).commit()
        // The space commits the pending composition, and startInput begins a fresh session before
        // typing again.
        host.type(" ")
        host.startInput()
        host.type("jintian")
        letTimePass()
        // The table's own candidate is still offered, but the model's longer phrase must not be.
        assertTrue("今天" in candidates(host))
        assertTrue("今天天气" !in candidates(host))
    }

    private fun candidates(host: ImeHost): List<String> = PinyinTypingTest.candidates(host).map { it.text }

    companion object {
        const val KEY = "sk-local-test"
        const val MODEL = "local-chat"
    }
}
