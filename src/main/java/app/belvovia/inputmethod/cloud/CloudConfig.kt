package app.belvovia.inputmethod.cloud

import android.content.Context
import org.json.JSONObject

/**
 * The user's completion endpoint: a base URL plus a model, persisted in the
 * shared prefs, the key alone encrypted in [SecretStore].
 */
class CloudConfig(
    val baseUrl: String,
    val model: String,
    private val apiKey: String?,
) {
    /** URL, model and key all set. */
    val ready: Boolean get() = baseUrl.isNotBlank() && model.isNotBlank() && !apiKey.isNullOrBlank()

    /** The key's last four characters behind a mask; null for keys of four characters or fewer. */
    val keyHint: String? get() = apiKey?.takeIf { it.length > 4 }?.let { "\u00b7\u00b7\u00b7\u00b7" + it.takeLast(4) }

    /** The config as a JSON object; [predict] is supplied by the call site. */
    fun toJson(predict: Boolean = false): String = JSONObject()
        .put(KEY_BASE_URL, baseUrl)
        .put(KEY_MODEL, model)
        .put("api_key", apiKey.orEmpty())
        .put("predict", predict)
        .toString()

    companion object {
        const val DEFAULT_BASE_URL = "https://api.deepseek.com"
        const val DEFAULT_MODEL = "deepseek-flash"

        const val KEY_BASE_URL = "base_url"
        const val KEY_MODEL = "model"

        // A missing pref falls back to its default, but a stored empty string is kept, and that
        // leaves [ready] false. The key is null when unset or undecryptable.
        fun load(context: Context): CloudConfig {
            val prefs = SecretStore.prefs(context)
            return CloudConfig(
                baseUrl = prefs.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL,
                model = prefs.getString(KEY_MODEL, null) ?: DEFAULT_MODEL,
                apiKey = SecretStore.load(context),
            )
        }

        /** Persist one field, trimmed, to the plain prefs. */
        fun set(context: Context, key: String, value: String) {
            // Shares the "cloud" prefs file with the encrypted key blob. [apply] writes
            // asynchronously.
            SecretStore.prefs(context).edit().putString(key, value.trim()).apply()
        }
    }
}
