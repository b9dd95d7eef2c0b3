/*
 * Wraps a content view in a new FrameLayout painted with the settings background colour. The
 * content is added with MATCH_PARENT in both directions, so the colour shows only where the
 * content is transparent.
 */
package app.belvovia.inputmethod.settings.widget

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import app.belvovia.inputmethod.theme.AppColors

/**
 * 把内容视图包进一个铺满、带背景色的 FrameLayout。
 */
internal object Wash {
    fun behind(context: Context, colors: AppColors, content: View): FrameLayout =
        FrameLayout(context).apply {
            setBackgroundColor(colors.background)
            addView(content, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }
}
