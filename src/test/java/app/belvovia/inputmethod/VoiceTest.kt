/*
 * Drives voice input through a keyboard with a fake microphone. speak() installs a
 * ShadowAudioRecord source that plays the touch tones of a string and then endless silence at
 * real-time pace, and the tests poll the host until the recognised text or the voice panel
 * appears. setUp installs the key store and a silent source before every test; leave() closes the
 * keyboard the test opened and silences the microphone again. Tests cover holding space, asking
 * for the microphone permission, opening the voice page when nothing is set up, and the page's
 * connection test and key clearing.
 */
package app.belvovia.inputmethod

import android.Manifest
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.ToolbarTool
import app.belvovia.inputmethod.settings.page.VoiceSettingsActivity
import app.belvovia.inputmethod.stub.ImeHost
import app.belvovia.inputmethod.stub.KeyStoreStub
import app.belvovia.inputmethod.voice.MicrophonePermissionActivity
import app.belvovia.inputmethod.voice.VoiceConfig
import kotlin.math.PI
import kotlin.math.sin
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class VoiceTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Installed before any test saves a voice key.
        KeyStoreStub.install()
        // A microphone that has nothing to say ends at once, so no recording outlives its test.
        speak("")
    }

    /** The keyboard a test opened; leaving its field ends any voice session, so no recording outlives the test. */
    private var host: ImeHost? = null

    @After
    fun leave() {
        host?.finish()
        speak("")
    }

    /**
     * Remembers the host so that leave() can finish it.
     */
    private fun open(): ImeHost = ImeHost.start().also { host = it }

    private fun configure() {
        // Choosing a provider and saving a key is the setup that makes voice input ready to start.
        VoiceConfig.set(app, VoiceConfig.KEY_PROVIDER, VoiceConfig.PROVIDER_VOLCENGINE)
        VoiceConfig.saveKey(app, "voice-key-1234")
    }

    /** The microphone hears the touch tones of [keys], then stops. */
    private fun speak(keys: String) {
        // Each key gives RATE / 10 = 1600 samples, 100 ms of tone, followed by RATE × 60 / 1000 =
        // 960 samples, 60 ms of silence; an empty string gives no samples at all.
        val samples = keys.flatMap { key -> tone(key) + ShortArray(RATE * 60 / 1000).toList() }.toShortArray()
        var at = 0
        // A new source replaces the previous one, and each call gets its own read position.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // After the tones the microphone hears silence, in real time as a device delivers it.
                if (at >= samples.size) {
                    // Sleeps as long as the samples asked for would last: 1600 samples take 1600 ×
                    // 1000 / 16000 = 100 ms.
                    Thread.sleep(sizeInShorts * 1000L / RATE)
                    audioData.fill(0, offsetInShorts, offsetInShorts + sizeInShorts)
                    return sizeInShorts
                }
                // A read may return fewer samples than asked for, at most what is left of the
                // tones.
                val n = minOf(sizeInShorts, samples.size - at)
                System.arraycopy(samples, at, audioData, offsetInShorts, n)
                at += n
                return n
            }
        })
    }

    private fun tone(key: Char): List<Short> {
        // Finds the key on the 4 × 4 keypad: its row picks the low frequency and its column the
        // high one, so '5' at index 5 gives row 1 and column 1, 770 Hz and 1336 Hz.
        val index = "123A456B789C*0#D".indexOf(key)
        val row = intArrayOf(697, 770, 852, 941)[index / 4]
        val column = intArrayOf(1209, 1336, 1477, 1633)[index % 4]
        // Each sine has an amplitude of 6000, so the sum stays within ±12000 and fits in a Short.
        return List(RATE / 10) { i -> (6000 * (sin(2 * PI * row * i / RATE) + sin(2 * PI * column * i / RATE))).toInt().toShort() }
    }

    @Test
    fun holdingSpaceTurnsTheSpokenTonesIntoText() {
        configure()
        // Turns on voice by holding space; the permission is granted so that recording can start
        // at once.
        Settings.preferences(app).edit().putBoolean("voice_hold_space", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        speak("123")
        val host = open()
        val space = host.slot(' ')
        // Space is pressed and held, not released, so the session stays open while the tones are
        // read.
        host.press(space)
        host.pass(500)
        // The microphone's thread feeds the tones while the main thread polls the recogniser.
        repeat(100) { if (host.text != "123") host.pass(100) }
        assertTrue(host.view("VoicePanel") != null)
        assertEquals("123", host.text)
        host.release(space)
        // After release the panel is given up to 20 passes to close, and the recognised text must
        // stay as it was.
        repeat(20) { if (host.view("VoicePanel") != null) host.pass(100) }
        assertEquals("123", host.text)
        assertEquals(null, host.view("VoicePanel"))
    }

    @Test
    fun withoutTheMicrophoneItAsksFirstAndStartsOnceGranted() {
        configure()
        val host = open()
        // Without the permission the tool starts the permission activity instead of recording.
        host.tool(ToolbarTool.VOICE)
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(MicrophonePermissionActivity::class.java.name, asked.component?.className)
        // The page is built from the very intent the keyboard started, then receives a granted
        // result by hand, since Robolectric shows no system dialog.
        val page = Robolectric.buildActivity(MicrophonePermissionActivity::class.java, asked).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        page.onRequestPermissionsResult(shadowOf(page).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        host.layout()
        assertTrue(host.view("VoicePanel") != null)
    }

    @Test
    fun withoutSettingsTheVoiceToolOpensTheVoicePage() {
        val host = open()
        host.tool(ToolbarTool.VOICE)
        // With nothing configured, a tap in the middle of the bar opens the voice settings page.
        host.tap(host.bar, host.bar.width / 2f, host.bar.height / 2f)
        assertEquals(VoiceSettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun theVoicePageTestsTheSettingsEntered() {
        val page = Robolectric.buildActivity(VoiceSettingsActivity::class.java).setup().get()
        Pages.click(page, "服务")
        // Picks the second provider in the list before the key is entered.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        ImeHost.idle()
        Pages.enter(page, "密钥", "voice-key-1234")
        Pages.click(page, "测试")
        // The test runs in the background, so the page is polled up to 250 times, 20 ms apart,
        // about 5 s, until a status line appears.
        repeat(250) { if (Pages.texts(page).none { it.startsWith("语音服务") }) { Thread.sleep(20); ImeHost.idle() } }
        assertTrue(Pages.texts(page).toString(), Pages.texts(page).contains("语音服务可用（volc.seedasr.sauc.duration）"))
        Pages.click(page, "清除密钥")
        // Clearing the key leaves voice input not ready.
        assertEquals(false, VoiceConfig.load(app).ready)
    }

    companion object {
        /**
         * Sample rate in samples per second; every tone, gap and sleep length above is derived
         * from it.
         */
        const val RATE = 16_000
    }
}
