/*
 * Classifies an EditorInfo by masking its inputType and imeOptions bits, so the service can choose
 * direct typing, plain punctuation, no learning or a number layout.
 */
package app.belvovia.inputmethod.service.input

import android.text.InputType
import android.view.inputmethod.EditorInfo

/** 输入类型分流：邮箱、密码及非文本框直接输入字符，不经组字。 */
fun EditorInfo.wantsDirectInput(): Boolean = when (inputType and InputType.TYPE_MASK_CLASS) {
    // Zero class bits give true only when every other bit is zero too; a null class carrying
    // variation or flag bits gives false and goes through composing.
    InputType.TYPE_NULL -> inputType == InputType.TYPE_NULL
    InputType.TYPE_CLASS_TEXT -> when (inputType and InputType.TYPE_MASK_VARIATION) {
        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        InputType.TYPE_TEXT_VARIATION_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
        InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD -> true
        else -> false
    }
    else -> true
}

/** 网址输入框：标点按原样输入。 */
fun EditorInfo.wantsPlainPunctuation(): Boolean =
    inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
        inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_URI

/** 输入框要求不做个性化学习。 */
fun EditorInfo.wantsPrivacy(): Boolean = imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0

/** 数字、电话、日期时间类输入框。 */
fun EditorInfo.wantsNumbers(): Boolean = when (inputType and InputType.TYPE_MASK_CLASS) {
    InputType.TYPE_CLASS_NUMBER,
    InputType.TYPE_CLASS_PHONE,
    InputType.TYPE_CLASS_DATETIME -> true
    else -> false
}
