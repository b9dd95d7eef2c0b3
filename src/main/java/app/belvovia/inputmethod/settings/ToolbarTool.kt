/*
 * Lists the toolbar tools, each with a display label and icon, and converts a tool list to and
 * from a comma-separated string of enum names.
 */
package app.belvovia.inputmethod.settings

import app.belvovia.inputmethod.panel.base.PanelIcons.Icon

/**
 * 顶栏工具栏的可选工具，持久化成逗号分隔的名字。
 */
enum class ToolbarTool(val label: String, val icon: Icon) {
    EMOJI("表情", Icon.EMOJI),
    KEYBOARDS("切换键盘", Icon.KEYBOARD),
    VOICE("语音", Icon.MIC),
    SYMBOLS("符号", Icon.SYMBOLS),
    CLIPBOARD("剪贴板", Icon.CLIPBOARD),
    TRANSLATE("翻译", Icon.TRANSLATE),
    RESIZE("键盘高度", Icon.RESIZE),
    PHRASES("常用语", Icon.PHRASES),
    SWITCH_INPUT_METHOD("切换输入法", Icon.GLOBE),
    SETTINGS("设置", Icon.SETTINGS),
    ;

    companion object {
        /** 没存过工具栏时的默认工具。 */
        val DEFAULT = listOf(EMOJI, KEYBOARDS, VOICE, SYMBOLS, CLIPBOARD, TRANSLATE, RESIZE)

        /**
         * Unknown names are skipped and repeats removed, keeping first order; only a null value
         * returns DEFAULT, while a string with no known names gives an empty list.
         */
        fun parse(value: String?): List<ToolbarTool> =
            value?.split(',')?.mapNotNull { name -> entries.firstOrNull { it.name == name } }?.distinct() ?: DEFAULT

        fun format(tools: List<ToolbarTool>): String = tools.joinToString(",") { it.name }
    }
}
