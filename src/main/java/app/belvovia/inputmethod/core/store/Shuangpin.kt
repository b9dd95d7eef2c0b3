/*
 * Loads the shuangpin scheme list and each scheme's keycap layout from native JSON. Keycap maps
 * are cached by scheme name, so each scheme is fetched from native code only once.
 */
package app.belvovia.inputmethod.core.store

import app.belvovia.inputmethod.core.Native
import org.json.JSONArray

object Shuangpin {

    val choices: List<ShuangpinChoice> by lazy {
        val json = runCatching { Native.shuangpinChoices() }.getOrNull() ?: return@lazy emptyList()
        val array = JSONArray(json)
        (0 until array.length()).map { index ->
            array.getJSONObject(index).let { ShuangpinChoice(it.getString("key"), it.getString("label")) }
        }
    }

    /**
     * A failed load stores an empty map as well, so that scheme is not fetched again.
     */
    private val cache = HashMap<String, Map<Char, ShuangpinKeycap>>()

    fun keycaps(scheme: String): Map<Char, ShuangpinKeycap> = cache.getOrPut(scheme) {
        val json = runCatching { Native.shuangpinKeycaps(scheme) }.getOrNull() ?: return@getOrPut emptyMap()
        val array = JSONArray(json)
        val out = LinkedHashMap<Char, ShuangpinKeycap>()
        for (index in 0 until array.length()) {
            val o = array.getJSONObject(index)
            val finals = o.getJSONArray("finals")
            // Only the first character of "key" is used, so a later entry with the same character
            // replaces the earlier one. Finals ["ang","iao"] become "ang iao".
            out[o.getString("key").first()] = ShuangpinKeycap(
                initial = o.getString("initial"),
                finals = (0 until finals.length()).joinToString(" ") { finals.getString(it) },
            )
        }
        out
    }
}
