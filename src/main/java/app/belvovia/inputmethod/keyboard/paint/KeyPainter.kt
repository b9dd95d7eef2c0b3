package app.belvovia.inputmethod.keyboard.paint

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.belvovia.inputmethod.keyboard.ShiftState
import app.belvovia.inputmethod.keyboard.SideColumn
import app.belvovia.inputmethod.keyboard.layout.Key
import app.belvovia.inputmethod.keyboard.layout.KeySlot
import app.belvovia.inputmethod.keyboard.layout.KeyboardMetrics
import app.belvovia.inputmethod.theme.Palette

class KeyPainter(
    private val palette: Palette,
    private val metrics: KeyboardMetrics,
    /** Scale for text larger than [HINT_MAX_SP]. */
    private val textScale: Float,
) {
    private val density = metrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val bubble = RectF()
    // Vertical position of a label under a hint, as a fraction of the key
    // height; it moves down as the text scale grows.
    private val belowHint = (0.6f + 0.15f * (textScale - 1f).coerceAtLeast(0f))
    var shift = ShiftState.OFF
    var chinese = true
    /** Label of the language key. */
    var languageLabel = "中"
    /** Hint in the language key's corner; empty for none. */
    var languageHint = ""
    /** Label of the enter key; its icon is drawn when null or empty. */
    var enterLabel: String? = null

    /** Draws one key: its plate, label and hints. */
    fun drawKey(canvas: Canvas, slot: KeySlot, down: Boolean) {
        val key = slot.key
        val r = slot.bounds

        // Enter is checked before down, and down before shift, so a pressed key shows accent even
        // when shift is off.
        val color = when {
            // Enter keeps its brand colour when down; a shade is laid over it instead.
            key is Key.Enter -> palette.brand
            down -> palette.accent
            key == Key.Shift || (key is Key.Letter && key.flickShift) ->
                if (shift.on) palette.accent else if (key.functional) palette.functionalKey else palette.surface
            key.functional -> palette.functionalKey
            else -> palette.surface
        }
        drawPlate(canvas, r, color)

        // The shade uses the plate's radius so it covers the plate exactly.
        if (key is Key.Enter && down) {
            fill.color = PRESSED_BRAND_SHADE
            canvas.drawRoundRect(r, metrics.radius, metrics.radius, fill)
        }
        // Caps lock dot in the top-right corner.
        if (shift == ShiftState.LOCKED && (key == Key.Shift || (key is Key.Letter && key.flickShift))) {
            fill.color = palette.brand
            canvas.drawCircle(r.right - LOCK_DOT_INSET_DP * density, r.top + LOCK_DOT_INSET_DP * density, LOCK_DOT_DP * density, fill)
        }

        val textColor = if (key is Key.Enter) palette.onBrand else palette.text
        ink.color = textColor
        val text = label(key)
        // Keys without a label draw their icon.
        if (text.isEmpty()) {
            // 24dp matches the 24-unit icon grid, so the icon scale equals the density.
            KeyIcons.draw(canvas, key, r.centerX(), r.centerY(), 24 * density, ink, shift)
            return
        }
        if (key is Key.Letter && key.flickShift) {
            // Shift arrow above the letter, finals below.
            ink.color = palette.gloss
            // The icon takes ink's colour, so gloss is set just above. text() sets its own colour
            // again afterwards.
            KeyIcons.draw(canvas, Key.Shift, r.centerX(), r.top + r.height() * 0.22f, 13 * density, ink, shift)
            text(canvas, text, 19f, textColor, r.centerX(), r.top + r.height() * 0.5f)
            // Finals are shrunk to fit 92% of the key width.
            fitted(canvas, key.finals, 9f, palette.gloss, r.centerX(), r.top + r.height() * 0.8f, r.width() * 0.92f)
        } else if (key is Key.Letter && (key.initial.isNotEmpty() || key.finals.isNotEmpty())) {
            // Initial (or the hint) above the letter, finals below.
            text(canvas, key.initial.ifEmpty { key.hint }, 10f,
                if (key.initial.isNotEmpty()) palette.brand else palette.gloss,
                r.centerX(), r.top + r.height() * 0.2f)
            text(canvas, text, 19f, textColor, r.centerX(), r.top + r.height() * 0.5f)
            fitted(canvas, key.finals, 9f, palette.gloss, r.centerX(), r.top + r.height() * 0.8f, r.width() * 0.92f)
        } else if (key is Key.Letter && key.hint.isNotEmpty()) {
            // Hint above the letter.
            text(canvas, key.hint, 11f, palette.gloss, r.centerX(), r.top + r.height() * 0.24f)
            text(canvas, text, 21f, textColor, r.centerX(), r.top + r.height() * belowHint)
        } else if (key == Key.Language && languageHint.isNotEmpty()) {
            // Language hint in the top-right corner.
            text(canvas, languageHint, 10f, palette.gloss, r.right - r.width() * 0.22f, r.top + r.height() * 0.24f)
            text(canvas, text, 17f, textColor, r.centerX(), r.centerY())
        } else if (key is Key.Digit) {
            // Digit dimmed above the label.
            text(canvas, key.digit.toString(), 11f, palette.faint, r.centerX(), r.top + r.height() * 0.24f)
            text(canvas, text, 18f, palette.text, r.centerX(), r.top + r.height() * belowHint)
        } else
            text(canvas, text, when (key) {
                is Key.Letter -> 22f
                is Key.Zhuyin, is Key.Text -> 20f
                is Key.Space -> 13f
                else -> 15f
            }, if (key is Key.Space) palette.faint else ink.color, r.centerX(), r.centerY())
    }

    /** Draws the preview bubble above [slot], kept inside the view's width. */
    fun drawBubble(canvas: Canvas, slot: KeySlot, viewWidth: Int, text: String = label(slot.key)) {
        val r = slot.bounds
        val spread = 7 * density
        bubble.set(
            (r.left - spread).coerceAtLeast(metrics.gapX),
            r.top - metrics.rowHeight - 2 * density,
            (r.right + spread).coerceAtMost(viewWidth - metrics.gapX),
            r.top - 4 * density,
        )
        drawPlate(canvas, bubble, palette.surface)
        text(canvas, text, 30f, palette.text, bubble.centerX(), bubble.centerY())
    }

    fun drawSide(canvas: Canvas, side: SideColumn) {
        fill.color = palette.functionalKey
        canvas.drawRoundRect(side.bounds, metrics.radius, metrics.radius, fill)
        canvas.save()
        // The clip is set after the background is drawn, so items scrolled past the column are cut
        // off at its bounds.
        canvas.clipRect(side.bounds)
        side.visibleItems { item: String, y: Float ->
            text(canvas, item, 17f, palette.text, side.bounds.centerX(), y)
        }
        canvas.restore()
    }

    /** Letters are uppercased when shifted or in Chinese mode. */
    private fun label(key: Key): String = when {
        // Chinese mode uppercases letters whatever the shift state.
        key is Key.Letter && (shift.on || chinese) -> key.label.uppercase()
        key == Key.Language -> languageLabel
        // An empty label makes drawKey fall back to the enter icon.
        key is Key.Enter -> enterLabel.orEmpty()
        else -> key.label
    }

    private fun drawPlate(canvas: Canvas, rect: RectF, color: Int) {
        fill.color = palette.keyShadow
        // The shadow is drawn first and shifted down, so the plate covers it except for a sliver
        // along the bottom.
        canvas.drawRoundRect(rect.left, rect.top + metrics.shadowOffset, rect.right, rect.bottom + metrics.shadowOffset, metrics.radius, metrics.radius, fill)
        fill.color = color
        canvas.drawRoundRect(rect, metrics.radius, metrics.radius, fill)
    }

    private fun text(canvas: Canvas, text: String, sp: Float, color: Int, cx: Float, cy: Float) {
        ink.textSize = density * sp * scaleOf(sp)
        ink.color = color
        // Moving the baseline by half of ascent plus descent centres the glyphs vertically on cy.
        canvas.drawText(text, cx, cy - (ink.descent() + ink.ascent()) / 2, ink)
    }

    /** Draws [text], shrunk when it is wider than [maxWidth]. */
    private fun fitted(canvas: Canvas, text: String, sp: Float, color: Int, cx: Float, cy: Float, maxWidth: Float) {
        ink.textSize = density * sp * scaleOf(sp)
        val width = ink.measureText(text)
        // The size shrinks in proportion: 9sp text measuring 120px against a 90px limit is drawn
        // at 6.75sp.
        text(canvas, text, if (width > maxWidth) sp * maxWidth / width else sp, color, cx, cy)
    }

    // Only text larger than HINT_MAX_SP follows the text scale.
    private fun scaleOf(sp: Float) = if (sp > HINT_MAX_SP) textScale else 1f

    private companion object {
        const val HINT_MAX_SP = 11f
        const val LOCK_DOT_DP = 3.5f
        const val LOCK_DOT_INSET_DP = 9f
        const val PRESSED_BRAND_SHADE = 0x33000000
    }
}
