package app.belvovia.inputmethod.panel.editor

import android.view.inputmethod.InputConnection

/**
 * 键盘面板内的浮动编辑器：键盘的文字经 [connection] 提交给编辑器本身，
 * 方向、回车、删除等按键经 [onKey] 交给编辑器按当前光标处理。
 */
interface FloatingEditor {
    /** 按键来自键盘；编辑器按当前字段和光标自行解释。 */
    fun onKey(keyCode: Int)
    /** 键盘向编辑器提交、组合文字所用的 [InputConnection]。 */
    val connection: InputConnection
    /** 键盘当下是否只该输入字母。 */
    val lettersOnly: Boolean get() = false
    /** 键盘上回车键该印什么。 */
    val enterLabel: String? get() = null
}
