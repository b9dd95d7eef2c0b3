package app.belvovia.inputmethod.translate

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.text.Selection
import android.text.SpannableStringBuilder
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputConnection
import app.belvovia.inputmethod.panel.base.Ink
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.panel.editor.FloatingEditor
import app.belvovia.inputmethod.theme.Palette

/**
 * The quick-translation panel: a single line of source text behind a
 * direction chip, a clear control, and one action slot that cancels while
 * the source is empty and confirms otherwise.
 */
class TranslateBar(
    context: Context,
    private val palette: Palette,
    // Partner language shown in the direction chip.
    private val partner: String,
    private val onSource: (String) -> Unit,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
    // Called when a tap moves the source caret.
    private val onCursorMoved: () -> Unit = {},
) : View(context), FloatingEditor {

    private val ink = Ink(palette, resources.displayMetrics.density)

    /** The source text being translated. Its spans carry the composing flag. */
    internal val text = SpannableStringBuilder().apply { Selection.setSelection(this, 0) }

    /** Live result status shown beside the source ("翻译中…"/"翻译失败"); null when idle. */
    var status: String? = null
        set(value) { field = value; invalidate() }

    /** Whether [status] reports a failure, so it reads as a warning, not a hint. */
    var failed: Boolean = false
        set(value) { field = value; invalidate() }

    private val box = RectF()
    private val chip = RectF()
    // Last source passed to onSource; edits that leave it unchanged, such as caret moves or
    // composing changes, send nothing.
    private var lastSource = ""

    /** Pixel x where the visible source text begins, for hit-to-caret. */
    private var drawnLeft = 0f
    /** First code-unit index of the visible source window from the last draw. */
    private var drawnStart = 0

    // Every edit path ends in changed(), so the bar redraws and the translator sees the new
    // source.
    override val connection: InputConnection = object : BaseInputConnection(this, true) {
        override fun getEditable() = text
        // The source line is a compact field, not a document: commits stop
        // once the text reaches MAX_TEXT characters.
        override fun commitText(value: CharSequence, newCursorPosition: Int): Boolean {
            // Clamped at zero because composing text is not capped and can push the length past
            // MAX_TEXT. With 498 characters, committing "abcd" keeps "ab". The composing text that
            // the commit replaces does not count.
            val composing = getComposingSpanEnd(text) - getComposingSpanStart(text)
            val remaining = (MAX_TEXT - text.length + composing).coerceAtLeast(0)
            val accepted = value.take(remaining)
            val result = super.commitText(accepted, newCursorPosition)
            changed(); return result
        }
        override fun setComposingText(value: CharSequence, newCursorPosition: Int): Boolean {
            val handled = super.setComposingText(value, newCursorPosition); changed(); return handled
        }
        override fun finishComposingText(): Boolean { val handled = super.finishComposingText(); changed(); return handled }
        override fun deleteSurroundingText(before: Int, after: Int): Boolean {
            val handled = super.deleteSurroundingText(before, after); changed(); return handled
        }
    }

    /** The enter key confirms here rather than inserting a newline. */
    override val enterLabel get() = "确定"

    override fun onKey(keyCode: Int) {
        val caret = caret()
        when (keyCode) {
            // Enter commits the translation, like tapping confirm.
            KeyEvent.KEYCODE_ENTER -> onConfirm()
            KeyEvent.KEYCODE_DEL -> {
                // Steps back by code point so a surrogate pair is deleted whole.
                if (caret > 0) text.delete(Character.offsetByCodePoints(text, caret, -1), caret)
                changed()
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> if (caret > 0) moveTo(Character.offsetByCodePoints(text, caret, -1))
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (caret < text.length) moveTo(Character.offsetByCodePoints(text, caret, 1))
        }
    }

    // getSelectionEnd gives -1 when there is no selection; clamping keeps the caret a valid index.
    private fun caret() = Selection.getSelectionEnd(text).coerceIn(0, text.length)
    private fun moveTo(i: Int) { Selection.setSelection(text, i); invalidate() }

    /** The text under translation, with any in-flight composing region omitted. */
    private fun source(): String {
        // Both are -1 without a composing span; the s < e test covers that and an empty span.
        val s = BaseInputConnection.getComposingSpanStart(text)
        val e = BaseInputConnection.getComposingSpanEnd(text)
        // Unfinished composing text is left out so partial input is never sent for translation.
        // Trimming means whitespace-only edits do not trigger a new request.
        val raw = if (s >= 0 && s < e) text.replaceRange(s, e, "") else text
        return raw.toString().trim()
    }

    internal fun changed() {
        invalidate()
        val s = source()
        // Returning here avoids restarting the debounce for edits that change nothing
        // translatable.
        if (s == lastSource) return
        lastSource = s
        onSource(s)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), ink.dp(HEIGHT_DP).toInt())

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(palette.board)
        val mid = height / 2f

        val rightStart = width - ink.dp(BUTTON_DP)
        // One rounded surface over the strip, leaving the action slot at the right.
        box.set(ink.dp(10f), mid - ink.dp(20f), rightStart, mid + ink.dp(20f))
        ink.round(canvas, box, 20f, palette.surface)

        // Direction chip: 中 and the partner language.
        val chipLabel = "中⇌$partner"
        val chipLeft = box.left + ink.dp(5f)
        chip.set(chipLeft, box.top + ink.dp(5f),
            box.left + ink.dp(14f) + ink.measure(chipLabel, 14f), box.bottom - ink.dp(5f))
        ink.round(canvas, chip, 15f, palette.brand)
        ink.text(canvas, chipLabel, 14f, palette.onBrand, chip.centerX(), mid)

        // Reserve the result-state width before fitting the original text, so
        // the status label displaces visible source text instead of drawing
        // on top of it.
        val textX = chip.right + ink.dp(10f)
        // Centre of the CLEAR_DP slot ending at rightStart, the same slot onTouchEvent treats as
        // the clear control.
        val clearX = rightStart - ink.dp(CLEAR_DP) / 2f
        // Empty means cancel, so no clear control shares that primary slot.
        val sourceRight = if (text.isEmpty()) box.right - ink.dp(10f) else clearX - ink.dp(CLEAR_DP) / 2f
        // 8 dp of padding: the label starts 4 dp into this width, leaving 4 dp before sourceRight.
        val statusWidth = status?.let { ink.measure(it, 12.5f) + ink.dp(8f) } ?: 0f
        if (text.isEmpty()) {
            ink.textStart(canvas, "输入要翻译的中/英文", 15.5f, palette.faint, textX + ink.dp(4f), mid,
                right = sourceRight)
            drawCursor(canvas, textX, mid)
        } else {
            drawnLeft = textX
            val (visible, beforeCaret) = visible(sourceRight - textX - statusWidth)
            ink.textStart(canvas, visible, 15.5f, palette.text, textX, mid, right = sourceRight)
            drawCursor(canvas, textX + ink.measure(beforeCaret, 15.5f) + ink.dp(1f), mid)
            status?.let { ink.textStart(canvas, it, 12.5f,
                if (failed) FAILURE else palette.gloss, sourceRight - statusWidth + ink.dp(4f), mid,
                right = sourceRight) }
            ink.icon(canvas, PanelIcons.Icon.CLEAR, clearX, mid, 20f, palette.gloss)
        }

        ink.text(canvas, if (text.isEmpty()) "取消" else "确定", 16f, palette.text,
            rightStart + ink.dp(BUTTON_DP) / 2f, mid)
    }

    /**
     * The slice of the source line that fits beside the result status. A long
     * source must not draw through the state the user is waiting on; it scrolls
     * horizontally with the editing caret inside the space actually available.
     */
    private fun visible(room: Float): Pair<String, String> {
        val full = text.toString()
        val caret = caret()
        var start = 0
        var end = full.length
        // Trim from the left first, never past the caret, so the caret stays visible. Then trim
        // from the right, also stopping at the caret. Widths include the "…" marks that will be
        // drawn.
        while (start < caret && visibleLabel(full, start, end).let { ink.measure(it, 15.5f) > room })
            start = Character.offsetByCodePoints(full, start, 1)
        while (end > caret && visibleLabel(full, start, end).let { ink.measure(it, 15.5f) > room })
            end = Character.offsetByCodePoints(full, end, -1)
        val visible = visibleLabel(full, start, end)
        // Saved so a later tap can map x back to an index in this same window.
        drawnStart = start
        // The caret prefix keeps the leading "…" so its measured width matches where the caret is
        // drawn.
        return visible to ((if (start > 0) "…" else "") + full.substring(start, caret))
    }

    private fun visibleLabel(full: String, start: Int, end: Int): String =
        (if (start > 0) "…" else "") + full.substring(start, end) + (if (end < full.length) "…" else "")

    private fun placeCursor(x: Float) {
        // Settle any composing text before moving the caret.
        onCursorMoved()
        // Composing text is finished first, so the caret lands in settled text.
        connection.finishComposingText()
        val shown = text.toString()
        val prefix = if (drawnStart > 0) "…" else ""
        var i = drawnStart; var best = drawnStart
        while (i < shown.length) {
            val next = Character.offsetByCodePoints(shown, i, 1)
            val before = ink.measure(prefix + shown.substring(drawnStart, i), 15.5f)
            val after = ink.measure(prefix + shown.substring(drawnStart, next), 15.5f)
            // A tap lands on the nearest boundary. With 10 px characters, a tap 14 px in passes
            // the 5 px midpoint but not the 15 px one, so the caret goes after the first
            // character.
            if (drawnLeft + (before + after) / 2f > x) break
            best = next; i = next
        }
        moveTo(best)
    }

    private fun drawCursor(canvas: Canvas, x: Float, y: Float) {
        ink.fill.color = palette.brand
        canvas.drawRect(x, y - ink.dp(10f), x + ink.dp(1.5f), y + ink.dp(10f), ink.fill)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the lift acts, but every event is consumed so the up still arrives after its down.
        if (event.actionMasked != MotionEvent.ACTION_UP) return true
        val x = event.x
        when {
            // The action slot is tested first, then the clear control, then caret placement in the
            // text.
            x > width - ink.dp(BUTTON_DP) -> if (text.isEmpty()) onCancel() else onConfirm()
            text.isNotEmpty() && x > box.right - ink.dp(CLEAR_DP) && x < box.right -> {
                // The composing span is finished before clearing, and changed() then reports the
                // now-empty source.
                connection.finishComposingText(); text.clear(); changed() }
            // Taps left of drawnLeft, on the chip, do nothing.
            text.isNotEmpty() && x > drawnLeft && box.contains(x, event.y) -> placeCursor(x)
        }
        return true
    }

    private companion object {
        /**
         * Opaque ARGB colour for a failed status, used in place of palette.gloss.
         */
        const val FAILURE = 0xFFD93B3B.toInt()
        const val HEIGHT_DP = 54f
        // Width of the confirm/cancel tap slot at the right edge.
        const val BUTTON_DP = 72f
        const val CLEAR_DP = 36f
        // Longest source text the field accepts.
        const val MAX_TEXT = 500
    }
}
