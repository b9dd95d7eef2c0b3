/*
 * Builds the voice settings page from a freshly loaded VoiceConfig: a provider picker is always
 * shown, and the resource, key, test and clear-key rows appear only for the Volcengine provider.
 * Every edit writes through VoiceConfig, clears testResult and calls rebuild(), and content()
 * reloads the config each time it runs. The connection test runs on a worker thread and posts its
 * message back on the UI thread.
 */
package app.belvovia.inputmethod.settings.page

import android.view.View
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.core.Native
import app.belvovia.inputmethod.voice.VoiceConfig
import kotlin.concurrent.thread
import org.json.JSONObject

class VoiceSettingsActivity : PageActivity() {
    override val title = R.string.page_voice
    /**
     * Text shown beside the test action; null shows nothing. Every settings change resets it so an
     * old outcome is never shown against new settings.
     */
    private var testResult: String? = null

    override fun content(): List<View> {
        val config = VoiceConfig.load(this)
        val providers = listOf(
            VoiceConfig.PROVIDER_NONE to getString(R.string.voice_provider_none),
            VoiceConfig.PROVIDER_VOLCENGINE to getString(R.string.voice_provider_volcengine),
        )
        // An unrecognized stored provider gives -1, which is raised to 0, so the picker shows the
        // first entry instead of indexing out of range.
        val selected = providers.indexOfFirst { it.first == config.provider }.coerceAtLeast(0)
        val rows = mutableListOf<View>(
            ui.picker(
                R.string.voice_provider,
                providers[selected].second,
                providers.map { it.second },
                selected,
            ) { index ->
                VoiceConfig.set(this, VoiceConfig.KEY_PROVIDER, providers[index].first)
                testResult = null
                rebuild()
            },
        )
        if (config.provider == VoiceConfig.PROVIDER_VOLCENGINE) rows += volcengineRows(config)
        return listOf(
            ui.group(
                title = null, rows = rows,
                footer = getString(if (config.provider == VoiceConfig.PROVIDER_VOLCENGINE) R.string.voice_note else R.string.voice_none_note),
            ),
        )
    }

    private fun volcengineRows(config: VoiceConfig): List<View> {
        val resources = listOf(
            VoiceConfig.RESOURCE_HOURLY to getString(R.string.voice_resource_hourly),
            VoiceConfig.RESOURCE_CONCURRENT to getString(R.string.voice_resource_concurrent),
        )
        // Same fallback: an unknown resource id shows the first resource.
        val selected = resources.indexOfFirst { it.first == config.resourceId }.coerceAtLeast(0)
        val rows = mutableListOf<View>(
            ui.picker(
                R.string.voice_resource,
                resources[selected].second,
                resources.map { it.second },
                selected,
            ) { index ->
                VoiceConfig.set(this, VoiceConfig.KEY_RESOURCE, resources[index].first)
                testResult = null
                rebuild()
            },
            ui.input(
                R.string.voice_key,
                config.keyHint ?: getString(R.string.cloud_key_empty),
                "",
                secret = true,
            ) { value ->
                if (value.isNotEmpty()) VoiceConfig.saveKey(this, value)
                // A blank entry is skipped above, so submitting an empty field keeps the stored
                // key; the field itself only ever shows keyHint or a placeholder.
                testResult = null
                rebuild()
            },
            ui.action(R.string.cloud_test, testResult) {
                testConnection(config)
            },
        )
        // The clear action is offered only while keyHint is non-null.
        if (config.keyHint != null) {
            rows += ui.action(R.string.cloud_clear_key, null, color = ui.colors.danger) {
                VoiceConfig.clearKey(this)
                testResult = null
                rebuild()
            }
        }
        return rows
    }

    private fun testConnection(config: VoiceConfig) {
        // While a test is running, the result text equals the testing label, so repeated taps
        // return here instead of starting a second thread.
        if (testResult == getString(R.string.cloud_testing)) return
        // An incomplete config is reported at once, without calling native code.
        if (!config.ready) {
            testResult = getString(R.string.voice_unavailable)
            rebuild()
            return
        }
        testResult = getString(R.string.cloud_testing)
        rebuild()
        // Serialized on the UI thread before the worker starts, from the config loaded when these
        // rows were built.
        val request = config.toJson()
        thread(name = "belvovia-voice-test") {
            // A null reply parses as an empty object, and a missing message yields an empty
            // string; both cases, and any exception caught by runCatching, fall back to the fixed
            // failure text.
            val result = runCatching {
                JSONObject(Native.voiceTest(request) ?: "{}").optString("message")
                    .ifEmpty { "测试失败" }
            }.getOrNull() ?: "测试失败"
            runOnUiThread {
                // The page may have closed while the test ran; the update is dropped then.
                if (isDestroyed) return@runOnUiThread
                testResult = result
                rebuild()
            }
        }
    }
}
