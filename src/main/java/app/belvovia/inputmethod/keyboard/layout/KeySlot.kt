package app.belvovia.inputmethod.keyboard.layout

import android.graphics.RectF

/** A key together with its bounds. */
class KeySlot(val key: Key, val bounds: RectF)
