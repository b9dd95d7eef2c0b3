/*
 * A panel view for editing a phrase's text, its letter code and its group, or only a clipboard
 * text, with keyboard input coming in directly rather than through a text field. The keyboard
 * writes through connection, whose editable is whichever of three buffers field points at, so fit
 * filters and caps commits and compositions for that buffer, and onKey applies delete, enter and
 * arrows to the same buffer. onDraw lays out the title bar, the scrolling body and, outside clip
 * mode, the code and group row. It also stores the box, scroll and text origin that placeCursor
 * later reads to map touches, so cursor placement depends on an earlier draw. Touches switch
 * fields through focus, which ends any composition first, and the done button hands the text,
 * group and code to onDone.
 */
package app.belvovia.inputmethod.panel.editor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputConnection

import app.belvovia.inputmethod.core.store.PhraseItem
import app.belvovia.inputmethod.core.store.PhraseRules
import app.belvovia.inputmethod.panel.base.Ink
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.theme.Palette

/** 常用语编辑器——添加、编辑常用语，或编辑剪贴板内容。*/
internal class PhraseEditor(
    context: Context,
    private val palette: Palette,
    private val groups: List<String>,
    val phrase: PhraseItem?,
    group: String,
    private val onDone: (String, String, String) -> Unit,
    private val onCancel: () -> Unit,
    private val onFocusCode: (Boolean) -> Unit,
    private val clip: String? = null,
    private val onCursorMoved: () -> Unit = {},
) : View(context), FloatingEditor {
    // Chooses which buffer receives keyboard input, through target().
    private enum class Field { TEXT, CODE, GROUP }

    // Starts from the clipboard text if given, else the phrase text, with the cursor at the end.
    internal val text = SpannableStringBuilder(clip ?: phrase?.text.orEmpty()).apply { Selection.setSelection(this, length) }
    // A 720-character clip gives maxText 720 and a counter of 720/720, while a phrase always gets
    // the fixed cap.
    internal val maxText = maxOf(MAX_TEXT, clip?.length ?: 0)  // 剪贴板原文超过 500 字时不被裁断。
    private val code = SpannableStringBuilder(phrase?.code.orEmpty()).apply { Selection.setSelection(this, length) }
    // Draft name for a new group; chosenGroup only uses it while creatingGroup is set and the
    // draft is not blank.
    internal val newGroup = SpannableStringBuilder()
    // indexOf gives -1 for an unknown group, which becomes 0; with an empty list, chosenGroup then
    // yields an empty string.
    private var groupIndex = groups.indexOf(group).coerceAtLeast(0)
    private var creatingGroup = false
    private var field = Field.TEXT
    private var textScroll = 0f
    private val ink = Ink(palette, resources.displayMetrics.density)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = ink.dp(15.5f); color = palette.text
    }
    // Set on every onDraw and read by textWidth, so a layout built before the first draw is 1
    // pixel wide.
    private val box = RectF()
    private val rect = RectF()
    // textLeft and textTop are written by onDraw and read by placeCursor to turn touch points into
    // layout coordinates.
    private var textLeft = 0f
    private var textTop = 0f
    private var draggingCursor = false
    // 剪贴板入口没有字段行，正文吃满整块。
    private val fieldsDp = if (clip == null) FIELDS_DP else 0f

    val codeFocused get() = field == Field.CODE
    // The keyboard switches to letters only while the code field has focus, which matches what
    // filterCode keeps.
    override val lettersOnly get() = codeFocused

    /** 编辑器自己的输入连接：按当前字段把输入落到正文、编码或新分组名里。*/
    override val connection: InputConnection = object : BaseInputConnection(this, true) {
        // BaseInputConnection's default commit, compose and delete logic acts on the returned
        // buffer, so switching field redirects all keyboard writes.
        override fun getEditable() = target()

        /** 键盘的上屏走这里——按目标字段过滤、限长，落在光标处。*/
        override fun commitText(value: CharSequence, newCursorPosition: Int): Boolean {
            // super replaces the composing region if there is one, otherwise it inserts at the
            // selection; invalidate redraws the new content.
            val handled = super.commitText(fit(value), newCursorPosition)
            invalidate()
            return handled
        }

        /** The commit's and the composition's filter and cap for the focused field. */
        private fun fit(value: CharSequence): CharSequence {
            // The composing text that the value replaces does not count against the cap.
            val composing = target().let { getComposingSpanEnd(it) - getComposingSpanStart(it) }
            // Example: with maxText 500, 498 characters present and 3 of them composing, up to 5
            // characters are kept.
            return when (field) {
                Field.TEXT -> value.take((maxText - text.length + composing).coerceAtLeast(0))
                Field.CODE -> filterCode(value)
                // Group names stay on one line and are capped at MAX_GROUP characters, again not
                // counting the composing part.
                Field.GROUP -> value.filterNot { it == '\n' }.take((MAX_GROUP - newGroup.length + composing).coerceAtLeast(0))
            }
        }

        override fun setComposingText(value: CharSequence, newCursorPosition: Int): Boolean {
            // Composing text goes through the same filter and cap, so what shows while composing
            // matches what a commit keeps.
            val handled = super.setComposingText(fit(value), newCursorPosition)
            invalidate()
            return handled
        }

        override fun finishComposingText(): Boolean {
            val handled = super.finishComposingText()
            invalidate()
            return handled
        }

        // Deletions pass through without filtering, and only trigger a redraw.
        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            val deleted = super.deleteSurroundingText(beforeLength, afterLength)
            invalidate()
            return deleted
        }
    }

    private fun target() = when (field) {
        Field.TEXT -> text
        Field.CODE -> code
        Field.GROUP -> newGroup
    }

    // Creating a group with a blank draft falls back to the group picked by groupIndex; the draft
    // is trimmed.
    private fun chosenGroup() = if (creatingGroup && newGroup.isNotBlank()) newGroup.toString().trim()
        else groups.getOrNull(groupIndex).orEmpty()

    /** 正文区的笔墨宽度——框宽减两边留白。*/
    private fun textWidth() = (box.width() - ink.dp(TEXT_PADDING_DP) * 2).toInt().coerceAtLeast(1)

    // Rebuilt on each call from the current text and box width, so it always matches the latest
    // edit.
    private fun textLayout(): StaticLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, textWidth())
        .setAlignment(Layout.Alignment.ALIGN_NORMAL).build()

    // The caret is the selection end, clamped into the buffer.
    private fun cursor() = Selection.getSelectionEnd(text).coerceIn(0, text.length)

    /** 正文区的地板——字段行让出来的高度。*/
    private fun textBottom() = height - ink.dp(6f) - ink.dp(fieldsDp)

    /** 只留字母，小写化，限到剩余配额；上屏和组合文本看到的是同一份过滤结果。*/
    internal fun filterCode(value: CharSequence): CharSequence {
        // The composing letters that the value replaces do not count against the quota.
        val composing = BaseInputConnection.getComposingSpanEnd(code) - BaseInputConnection.getComposingSpanStart(code)
        // Example: with 6 letters present and 2 of them composing, left is maxCode minus 4.
        val left = (PhraseRules.maxCode - code.length + composing).coerceAtLeast(0)
        // Only ASCII letters pass, so "Ab1c" becomes "abc"; digits, spaces and non-Latin letters
        // are dropped.
        val letters = buildString { for (ch in value) if (ch in 'a'..'z' || ch in 'A'..'Z') append(ch) }
            .lowercase()
        return letters.take(left)
    }

    // Works on the focused buffer; keys other than the four handled ones only cause a redraw.
    override fun onKey(keyCode: Int) {
        val editable = target()
        val cursor = Selection.getSelectionEnd(editable).coerceIn(0, editable.length)
        when (keyCode) {
            // Deletes one code point before the cursor, so a surrogate pair such as an emoji goes
            // in one step.
            KeyEvent.KEYCODE_DEL -> if (cursor > 0) editable.delete(
                Character.offsetByCodePoints(editable, cursor, -1), cursor,
            )
            // Enter inserts a newline only in the body; in the code and group fields it does
            // nothing.
            KeyEvent.KEYCODE_ENTER -> if (field == Field.TEXT) editable.insert(cursor, "\n")
            // Arrows move by one code point, and only in the body.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (field == Field.TEXT && cursor > 0) {
                Selection.setSelection(editable, Character.offsetByCodePoints(editable, cursor, -1))
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (field == Field.TEXT && cursor < editable.length) {
                Selection.setSelection(editable, Character.offsetByCodePoints(editable, cursor, 1))
            }
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the full offered width and a fixed height of HEIGHT_DP, whatever the height spec
        // says.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), ink.dp(HEIGHT_DP).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(palette.board)
        // 顶栏——收起、标题、完成
        val top = ink.dp(TITLE_DP)
        ink.icon(canvas, PanelIcons.Icon.EXPAND, ink.dp(28f), top / 2f, 22f, palette.text)
        ink.text(canvas, if (clip != null) "编辑剪贴板" else if (phrase == null) "添加常用语" else "编辑常用语", 16.5f,
            palette.brand, width / 2f, top / 2f, true)
        ink.text(canvas, "完成", 15.5f, palette.text, width - ink.dp(34f), top / 2f, true)
        // 正文区——随光标滚动。
        box.set(ink.dp(10f), ink.dp(TITLE_DP), width - ink.dp(10f), height - ink.dp(6f))
        // The body box spans from under the title bar to 6dp above the bottom edge; the fields row
        // sits inside its lower part.
        ink.round(canvas, box, 12f, palette.surface)
        val pad = ink.dp(TEXT_PADDING_DP)
        // In clip mode fieldsDp is 0, so the body reaches the box bottom.
        val clipBottom = box.bottom - ink.dp(fieldsDp)

        if (field == Field.TEXT) {
            rect.set(box.left + ink.dp(4f), box.top + ink.dp(4f), box.right - ink.dp(4f), clipBottom)
            ink.round(canvas, rect, 9f, palette.board)
        }
        // The clip stops 18dp short of the body floor, which leaves room for the character
        // counter.
        canvas.save(); canvas.clipRect(box.left, box.top, box.right, clipBottom - ink.dp(18f))
        val layout = textLayout()
        val line = layout.getLineForOffset(cursor())
        val viewport = clipBottom - ink.dp(18f) - box.top - pad
        // The first two bounds keep the caret line in view, and the last keeps the scroll within
        // the content. Example: with a viewport of 100, a caret line spanning 180 to 200 and a
        // scroll of 0, the result is 100.
        textScroll = textScroll.coerceAtLeast(layout.getLineBottom(line) - viewport)
            .coerceAtMost(layout.getLineTop(line).toFloat())
            .coerceIn(0f, (layout.height - viewport).coerceAtLeast(0f))
        // Saved for placeCursor, which needs the same origin and scroll that this draw used.
        textLeft = box.left + pad
        textTop = box.top + pad
        canvas.translate(textLeft, textTop - textScroll)
        if (text.isEmpty()) ink.textStart(canvas, if (clip == null) "在这里输入常用语" else "在这里输入", 15.5f,
            palette.faint, 0f, ink.dp(10f), box.width())
        else layout.draw(canvas)
        if (field == Field.TEXT) {
            // The caret is drawn only while the body has focus, 1.5dp wide, spanning the caret
            // line.
            val x = layout.getPrimaryHorizontal(cursor())
            ink.fill.color = palette.brand
            canvas.drawRect(x, layout.getLineTop(line).toFloat(), x + ink.dp(1.5f),
                layout.getLineBottom(line).toFloat(), ink.fill)
        }
        canvas.restore()
        // Drawn after restore, so the counter sits below the clipped text area.
        ink.textStart(canvas, "${text.length}/$maxText", 11.5f, palette.gloss, box.right - ink.dp(60f),
            clipBottom - ink.dp(10f), box.right)
        // Clip mode has no code or group row.
        if (clip != null) return

        // 字段行——固定。编码占左列，目录占余下的右列。
        val center = box.bottom - ink.dp(FIELDS_DP) / 2f
        if (codeFocused) {
            rect.set(box.left + ink.dp(4f), center - ink.dp(16f), box.centerX(), center + ink.dp(16f))
            ink.round(canvas, rect, 9f, palette.board)
        }
        val codeLabel = "输入码："
        val codeHint = "只收字母，可不填"
        val codeShown = code.toString().ifEmpty { codeHint }
        val codeWidth = ink.measure(codeShown, 14f)
        var codeText = codeShown
        // An overlong code is cut from the left, dropping leading letters until "…" plus the rest
        // fits the left column. This keeps the latest typed letters visible, down to a single
        // letter.
        if (code.isNotEmpty() && codeWidth > box.centerX() - box.left - pad - ink.measure(codeLabel, 13.5f) - ink.dp(8f)) {
            var kept = codeText
            while (kept.length > 1 && ink.measure("…$kept", 14f) > (box.centerX() - box.left - pad - ink.measure(codeLabel, 13.5f) - ink.dp(8f))) kept = kept.drop(1)
            codeText = "…$kept"
        }
        ink.textStart(canvas, codeLabel, 13.5f, palette.gloss, box.left + pad, center, box.centerX())
        ink.textStart(canvas, codeText, 14f, if (code.isEmpty()) palette.faint else palette.text,
            box.left + pad + ink.measure(codeLabel, 13.5f), center, box.centerX())
        drawGroupField(canvas, center, pad)
    }

    // Draws the right half of the fields row, either the draft of a new group or the current group
    // with a button for a new one.
    private fun drawGroupField(canvas: Canvas, center: Float, pad: Float) {
        val left = box.centerX() + pad
        if (field == Field.GROUP) {
            rect.set(box.centerX(), center - ink.dp(16f), box.right - ink.dp(4f), center + ink.dp(16f))
            ink.round(canvas, rect, 9f, palette.board)
        }
        val label = "目录："
        ink.textStart(canvas, label, 13.5f, palette.gloss, left, center, box.right)
        val chip = left + ink.measure(label, 13.5f)
        if (creatingGroup) {
            val draft = newGroup.toString()
            ink.textStart(canvas, draft.ifEmpty { "新分组名" }, 14f, if (draft.isEmpty()) palette.faint else palette.text,
                chip, center, box.right - pad)
            if (field == Field.GROUP) {
                // The caret sits at the end of the draft, whatever the draft's selection is.
                val x = chip + if (draft.isEmpty()) 0f else ink.measure(draft, 14f)
                ink.fill.color = palette.brand
                canvas.drawRect(x, center - ink.dp(9f), x + ink.dp(1.5f), center + ink.dp(9f), ink.fill)
            }
        } else {
            val plus = "＋新建"
            val right = box.right - pad - ink.measure(plus, 13.5f)
            ink.textStart(canvas, groups.getOrNull(groupIndex).orEmpty() + " ›", 14f, palette.text,
                chip, center, right - ink.dp(6f))
            ink.textStart(canvas, plus, 13.5f, palette.brand, right, center, box.right)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        // Only touches between the title bar and the body floor count as body touches for
        // dragging.
        val inText = y > ink.dp(TITLE_DP) && y < textBottom()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 手指落在正文上才拖动光标；落在编码或目录上只是换字段。
                draggingCursor = inText && field == Field.TEXT
            }
            // Dragging moves the caret live, and only when the drag began in the body with the
            // body focused.
            MotionEvent.ACTION_MOVE -> if (draggingCursor) placeCursor(x, y)
            MotionEvent.ACTION_UP -> {
                draggingCursor = false
                // 顶栏左侧收起、右侧完成；其余按落点切换字段或分组
                when {
                    // The left 64dp of the title bar cancels, and the right 72dp confirms.
                    y < ink.dp(TITLE_DP) && x < ink.dp(64f) -> onCancel()
                    y < ink.dp(TITLE_DP) && x > width - ink.dp(72f) -> {
                        // Ends the composition before the three buffers are read and passed to
                        // onDone.
                        connection.finishComposingText()
                        onDone(text.toString(), chosenGroup(), code.toString())
                    }
                    // In clip mode, every tap below the title bar goes to the body.
                    clip != null -> if (y > ink.dp(TITLE_DP)) { focus(Field.TEXT); placeCursor(x, y) }
                    // The bottom 50dp is the fields row; its left half focuses the code.
                    y > height - ink.dp(50f) && x < width / 2f -> focus(Field.CODE)
                    y > height - ink.dp(50f) && creatingGroup && field != Field.GROUP -> focus(Field.GROUP)
                    // Tapping the new-group button starts a fresh, empty draft and focuses it.
                    y > height - ink.dp(50f) && !creatingGroup && x > width - ink.dp(NEW_GROUP_DP) -> { creatingGroup = true; newGroup.clear(); focus(Field.GROUP) }
                    // Any other tap on the row cancels a draft whose field already has focus, or
                    // moves to the next group. With 3 groups, index 2 wraps to 0, and an empty
                    // list keeps index 0.
                    y > height - ink.dp(50f) -> if (creatingGroup) { creatingGroup = false; focus(Field.TEXT) }
                        else groupIndex = (groupIndex + 1) % groups.size.coerceAtLeast(1)
                    y > ink.dp(TITLE_DP) -> { focus(Field.TEXT); placeCursor(x, y) }
                }
                invalidate()
            }
            else -> draggingCursor = false
        }
        // Consumes every event, so the whole panel stays a single touch target.
        return true
    }

    // Does nothing on empty text; otherwise it ends the composition and maps the point using the
    // origin and scroll saved by the last onDraw.
    private fun placeCursor(x: Float, y: Float) {
        if (text.isEmpty()) return
        onCursorMoved()
        connection.finishComposingText()
        val layout = textLayout()
        // Touch y is moved into layout space by subtracting the text origin and adding the scroll.
        val line = layout.getLineForVertical((y - textTop + textScroll).toInt())
        Selection.setSelection(text, layout.getOffsetForHorizontal(line, x - textLeft))
        invalidate()
    }

    /** 换字段前先结束组合——组合文字留在原字段，别带到下一段。*/
    private fun focus(to: Field) {
        // Refocusing the same field keeps its composition going.
        if (field == to) return
        connection.finishComposingText()
        // onFocusCode fires only when focus enters or leaves the code field, not when moving
        // between text and group.
        val was = codeFocused
        field = to
        if (was != codeFocused) onFocusCode(codeFocused)
    }

    private companion object {
        const val MAX_TEXT = 500
        const val MAX_GROUP = 8
        const val HEIGHT_DP = 190f
        const val TITLE_DP = 48f
        const val FIELDS_DP = 44f
        const val TEXT_PADDING_DP = 14f
        const val NEW_GROUP_DP = 80f
    }
}
