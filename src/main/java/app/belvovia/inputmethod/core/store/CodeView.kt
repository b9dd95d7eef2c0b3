/*
 * Turns the core's split of a piece of text into typed spans that can be coloured. Each span is a
 * [start, end, kind] triple, and the flag says whether the text counts as code. A failed native
 * call gives a non-code view with no spans.
 */
package app.belvovia.inputmethod.core.store

import app.belvovia.inputmethod.core.Native
import org.json.JSONObject

// 编码的展示：切分由共享核心完成，这里只把切分结果转成可着色的区段。
class CodeView(val code: Boolean, val spans: List<CodeSpan>) {
    class CodeSpan(val start: Int, val end: Int, val kind: String)
    companion object {
        fun of(text: String): CodeView {
            val json = runCatching { Native.codeView(text) }.getOrNull()
                ?: return CodeView(false, emptyList())
            val o = JSONObject(json)
            val raw = o.getJSONArray("spans")
            return CodeView(o.getBoolean("code"), List(raw.length()) { i ->
                val s = raw.getJSONArray(i)
                CodeSpan(s.getInt(0), s.getInt(1), s.getString(2))
            })
        }
    }
}
