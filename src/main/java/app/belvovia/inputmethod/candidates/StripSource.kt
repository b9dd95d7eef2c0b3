package app.belvovia.inputmethod.candidates

import app.belvovia.inputmethod.core.strip.StripImage

/** 候选条图像的来源。 */
fun interface StripSource {
    /** @param visibleWidth 可见区域的宽度 */
    fun render(highlighted: Int, dark: Boolean, visibleWidth: Int): StripImage?
}
