/*
 * Input languages; of() matches constant names, returning the fallback for null or unknown names.
 */
package app.belvovia.inputmethod.service.input

/** 输入语言。 */
enum class Language(val key: String, val title: String) {
    CHINESE("中", "中文"),
    ENGLISH("英", "English"),
    JAPANESE("日", "日本語");

    companion object {
        fun of(name: String?, fallback: Language): Language = entries.find { it.name == name } ?: fallback
    }
}
