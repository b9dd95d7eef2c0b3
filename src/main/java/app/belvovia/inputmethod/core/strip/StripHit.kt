/*
 * Touch region: null sense marks a candidate's word, else a sense row.
 */
package app.belvovia.inputmethod.core.strip

import android.graphics.RectF

data class StripHit(val candidate: Int, val sense: Int?, val rect: RectF)
