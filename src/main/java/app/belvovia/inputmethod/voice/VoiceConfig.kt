/*
 * Holds the voice provider settings from the private "voice" preferences file. The API key is kept
 * sealed by SecretStore and opened on load. load() falls back to PROVIDER_NONE and RESOURCE_HOURLY
 * for missing entries. The writers use apply(), so an already loaded VoiceConfig does not change.
 */
package app.belvovia.inputmethod.voice

import android.content.Context
import android.content.SharedPreferences
import app.belvovia.inputmethod.cloud.SecretStore
import org.json.JSONObject

/**
 * 火山引擎语音配置，存于 SharedPreferences「voice」；API key 经 SecretStore 加密保存。
 */
class VoiceConfig(val provider: String, val resourceId: String, private val apiKey: String?) {
    /**
     * Needs both the PROVIDER_VOLCENGINE provider and a non-blank key.
     */
    val ready: Boolean get() = provider == PROVIDER_VOLCENGINE && !apiKey.isNullOrBlank()

    val keyHint: String?
        get() {
            val key = apiKey ?: return null
            // A 12-character key shows as four dots plus its last four characters; keys of four or
            // fewer characters give null, so they are never shown whole.
            return if (key.length <= 4) null else "····" + key.takeLast(4)
        }

    fun toJson(): String = JSONObject()
        .put(KEY_PROVIDER, provider)
        .put("api_key", apiKey ?: "")
        .put(KEY_RESOURCE, resourceId)
        .toString()

    companion object {
        const val KEY_PROVIDER = "provider"
        const val KEY_RESOURCE = "resource_id"
        private const val KEY_CIPHER = "api_key_cipher"

        const val PROVIDER_NONE = "none"
        const val PROVIDER_VOLCENGINE = "volcengine"

        // 流式语音识别 SAUC 两档计费实例
        const val RESOURCE_HOURLY = "volc.seedasr.sauc.duration" // 按时长
        const val RESOURCE_CONCURRENT = "volc.seedasr.sauc.concurrent" // 按并发

        fun load(context: Context): VoiceConfig {
            val preferences = prefs(context)
            return VoiceConfig(
                provider = preferences.getString(KEY_PROVIDER, null) ?: PROVIDER_NONE,
                resourceId = preferences.getString(KEY_RESOURCE, null) ?: RESOURCE_HOURLY,
                apiKey = preferences.getString(KEY_CIPHER, null)?.let { SecretStore.open(it) },
            )
        }

        // Writes any string entry; load reads only KEY_PROVIDER, KEY_RESOURCE and the sealed key.
        fun set(context: Context, key: String, value: String) {
            prefs(context).edit().putString(key, value).apply()
        }

        fun saveKey(context: Context, secret: String) {
            // The key is trimmed before sealing, so surrounding whitespace is never stored.
            prefs(context).edit().putString(KEY_CIPHER, SecretStore.seal(secret.trim())).apply()
        }

        fun clearKey(context: Context) {
            prefs(context).edit().remove(KEY_CIPHER).apply()
        }

        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("voice", Context.MODE_PRIVATE)
    }
}
