/*
 * Builds the cloud settings page from a freshly loaded CloudConfig: service fields, a test and
 * clear-key group, and feature toggles. Each edit to the URL, model or key writes to storage,
 * clears testResult and calls rebuild. testResult is the only state held across rebuilds. It also
 * marks a running connection test, which works on a background thread and posts its message back
 * on the UI thread.
 */
package app.belvovia.inputmethod.settings.page

import android.view.View
import android.widget.LinearLayout
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.cloud.CloudConfig
import app.belvovia.inputmethod.cloud.SecretStore
import app.belvovia.inputmethod.core.Native
import app.belvovia.inputmethod.settings.Settings
import kotlin.concurrent.thread
import org.json.JSONObject

class CloudSettingsActivity : PageActivity() {
    override val title = R.string.section_cloud

    /**
     * Null after any service or key edit, since an old result no longer matches the settings;
     * holds the testing string while a test is running.
     */
    private var testResult: String? = null

    override fun content(): List<View> {
        val cloud = CloudConfig.load(this)
        return listOf(
            ui.group(getString(R.string.section_service), serviceRows(cloud), getString(R.string.cloud_note)),
            ui.group(null, actionRows(cloud)),
            ui.group(
                getString(R.string.section_cloud_uses),
                useRows(cloud),
                getString(R.string.cloud_uses_note))
        )
    }

    private fun serviceRows(cloud: CloudConfig): List<LinearLayout> = listOf(
        ui.input(R.string.cloud_base_url, cloud.baseUrl, cloud.baseUrl, false) {
            // An emptied field stores the default URL rather than an empty value.
            CloudConfig.set(this, CloudConfig.KEY_BASE_URL, it.ifEmpty { CloudConfig.DEFAULT_BASE_URL })
            testResult = null
            rebuild()
        },
        ui.input(R.string.cloud_model, cloud.model, cloud.model, false) {
            CloudConfig.set(this, CloudConfig.KEY_MODEL, it.ifEmpty { CloudConfig.DEFAULT_MODEL })
            testResult = null
            rebuild()
        },
        ui.input(R.string.cloud_key, cloud.keyHint ?: getString(R.string.cloud_key_empty), "",
            true) {
            if (it.isNotEmpty()) SecretStore.save(this, it)
            testResult = null
            rebuild()
        })

    private fun actionRows(cloud: CloudConfig): List<View> = buildList {
        add(ui.action(R.string.cloud_test, testResult) { testConnection(cloud) })
        // The clear action is offered only while a key hint exists.
        if (cloud.keyHint != null) {
            add(ui.action(R.string.cloud_clear_key, null, ui.colors.danger) {
                SecretStore.clear(this@CloudSettingsActivity)
                testResult = null
                rebuild()
            })
        }
    }

    private fun useRows(cloud: CloudConfig): List<View> {
        // Without a ready cloud config the features are listed as unavailable
        // instead of offering toggles.
        if (!cloud.ready) {
            return listOf(
                ui.row(R.string.cloud_predict_title, R.string.gloss_fill_unavailable),
                ui.row(R.string.gloss_fill_title, R.string.gloss_fill_unavailable))
        }
        val settings = Settings.load(this)
        return buildList {
            add(ui.toggle(R.string.cloud_predict_title, R.string.cloud_predict_note,
                settings.cloudPredict) {
                prefs.edit().putBoolean(Settings.KEY_CLOUD_PREDICT, it).apply()
                // Only this toggle rebuilds, because the Wi-Fi-only row below depends on its
                // value.
                rebuild()
            })
            // The Wi-Fi-only option is shown only while cloud prediction is on.
            if (settings.cloudPredict) {
                add(ui.toggle(R.string.cloud_wifi_only_title, R.string.cloud_wifi_only_note,
                    settings.cloudWifiOnly) {
                    prefs.edit().putBoolean(Settings.KEY_CLOUD_WIFI_ONLY, it).apply()
                })
            }
            add(ui.toggle(R.string.gloss_fill_title, R.string.gloss_fill_note,
                settings.glossFill) {
                prefs.edit().putBoolean(Settings.KEY_GLOSS_FILL, it).apply()
            })
        }
    }

    private fun testConnection(cloud: CloudConfig) {
        // Comparing with the testing string blocks a second test from starting while one runs.
        if (testResult == getString(R.string.cloud_testing)) return
        if (!cloud.ready) {
            testResult = getString(R.string.translate_no_cloud)
            rebuild()
            return
        }
        testResult = getString(R.string.cloud_testing)
        rebuild()
        // The request is serialized on the UI thread before the worker starts.
        val request = cloud.toJson()
        thread(name = "belvovia-cloud-test") {
            // A null native reply, unparseable JSON, or a missing or empty message all end in the
            // fixed fallback text.
            val result = runCatching { JSONObject(Native.cloudTest(request) ?: "{}") }.getOrNull()
            val message = result?.optString("message").orEmpty().ifEmpty { "测试失败" }
            runOnUiThread {
                // The activity may be destroyed before the worker finishes, so the result is
                // dropped then.
                if (isDestroyed) return@runOnUiThread
                testResult = message
                rebuild()
            }
        }
    }
}
