/*
 * Picks the enter-key caption. Flags and empty actions give null, a short app-supplied label wins,
 * and otherwise a fixed word per action is used.
 */
package app.belvovia.inputmethod.service.input

import android.view.inputmethod.EditorInfo

/** 回车键自定义标签最长字数；超出则改用按动作给出的标签。 */
private const val KEY_LABEL_MAX_LENGTH = 4

/**
 * 回车键的自适应标签。
 *
 * NO_ENTER_ACTION、[IME_ACTION_NONE][EditorInfo.IME_ACTION_NONE] 与未指定动作时不显标签。
 */
fun EditorInfo.enterLabel(): String? {
    if (imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) return null
    val actionId = imeOptions and EditorInfo.IME_MASK_ACTION
    if (actionId == EditorInfo.IME_ACTION_NONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
        return null
    }
    // An app label is used only when it is non-blank and at most four characters; a five-character
    // label falls through to the action's word.
    actionLabel?.toString()
        ?.takeIf { it.isNotBlank() && it.length <= KEY_LABEL_MAX_LENGTH }
        ?.let { return it }
    return when (actionId) {
        EditorInfo.IME_ACTION_GO -> "前往"
        EditorInfo.IME_ACTION_SEARCH -> "搜索"
        EditorInfo.IME_ACTION_SEND -> "发送"
        EditorInfo.IME_ACTION_NEXT -> "下一项"
        EditorInfo.IME_ACTION_DONE -> "完成"
        EditorInfo.IME_ACTION_PREVIOUS -> "上一项"
        else -> null
    }
}
