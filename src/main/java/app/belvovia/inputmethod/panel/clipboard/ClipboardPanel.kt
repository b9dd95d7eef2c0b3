/*
 * Shows either the clipboard history or the phrases of one group as a scrollable stack of cards,
 * plus a full-screen image preview drawn over everything else. Each onDraw lays out the list
 * rectangle and calls arrange to fill tops and bottoms with card positions in content coordinates.
 * The tap, hold and swipe handlers hit-test against those same arrays, so they depend on the
 * positions from the last draw. The expanded index, the swipe state, the clear-armed flag, the
 * preview path and the layout and bitmap caches are state shared across the handlers. Every edit
 * goes through ClipboardStore, which returns a fresh list or page, and is followed by collapse so
 * stale indexes and cached layouts are dropped.
 */
package app.belvovia.inputmethod.panel.clipboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import app.belvovia.inputmethod.clipboard.sync.ClipboardSync
import app.belvovia.inputmethod.core.store.ClipboardStore
import app.belvovia.inputmethod.core.store.CodeView
import app.belvovia.inputmethod.core.store.PhraseItem
import app.belvovia.inputmethod.core.store.PhrasePage
import app.belvovia.inputmethod.core.store.PhraseRules
import app.belvovia.inputmethod.keyboard.Haptics
import app.belvovia.inputmethod.panel.PanelActions
import app.belvovia.inputmethod.panel.base.PanelIcons.Icon
import app.belvovia.inputmethod.panel.base.PanelView
import app.belvovia.inputmethod.panel.base.Tabs
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.theme.Palette
import kotlin.math.min

/**
 * The paste drawer: clipboard history and the saved‑phrase library. The
 * header tabs switch between the two, the bottom row picks a phrase's
 * group, and the right icon clears history or opens the editor that adds
 * a phrase.
 *
 * Tapping a card's chevron expands it to reveal its actions — edit, promote
 * to phrases, split into words, delete. Swiping a clipboard card left
 * deletes it, and holding an image card opens a full preview.
 */
@android.annotation.SuppressLint("ViewConstructor")
internal class ClipboardPanel(
    context: Context,
    palette: Palette,
    actions: PanelActions,
    headerHeight: Float,
    phrasesFirst: Boolean,
) : PanelView(context, palette, actions, headerHeight) {

    private val tabs = Tabs(ink, scrollable(true) { _, _ -> false }, Tabs.Style.UNDERLINE).apply {
        labels = listOf("剪贴板", "常用语")
        // Opens on the phrase tab when phrasesFirst is set, otherwise on the clipboard tab.
        selected = if (phrasesFirst) PHRASES else CLIPS
    }
    /**
     * Loaded once here and then replaced only by what the store returns after a remove or clear.
     */
    private var clips = ClipboardStore.list(context, actions.clipboardLimit)
    private var page = ClipboardStore.phrases(context)
    /**
     * The pill bar's gesture predicate accepts touches only below groupTop, and only while phrases
     * are shown. indexOf returns -1 when lastGroup no longer exists, and that is coerced to 0 so
     * the first group is picked.
     */
    private val groups = Tabs(ink, scrollable(true) { _, y -> showingPhrases && y > groupTop }, Tabs.Style.PILL).apply {
        labels = page.groups
        selected = page.groups.indexOf(lastGroup).coerceAtLeast(0)
    }
    private val list = RectF()
    /**
     * Scroll gestures count only inside list, which onDraw resets on every frame.
     */
    private val listScroll = scrollable(false) { x, y -> list.contains(x, y) }
    /**
     * Index into whichever list is currently shown (clips or shownPhrases), with -1 meaning none.
     * Any change of tab, group or contents therefore has to collapse.
     */
    private var expanded = -1
    /**
     * First tap on the trash icon arms this flag and the second one clears. Any other tap or a
     * swipe disarms it.
     */
    private var clearArmed = false
    private var preview: String? = null
    /**
     * Holds the last decoded preview together with its path. A null bitmap is cached too, so a
     * file that fails to decode is not retried while it stays open.
     */
    private var previewDecoded: Pair<String, Bitmap?>? = null
    private var swipeIndex = -1
    /**
     * Always between -width and 0, so it can only move left.
     */
    private var swipeOffset = 0f

    private val highlight = Settings.load(context).codeHighlight
    // Color for number literals and any other highlighted span kind.
    private val numberColor = if (palette.dark) 0xFF7FA8F0.toInt() else 0xFF2F6FDB.toInt()

    private val showingPhrases: Boolean get() = tabs.selected == PHRASES
    /**
     * The filter runs on every access. Indexes in tops and bottoms refer to this filtered list,
     * not to page.phrases. The default group stands in when groups.selected is out of range.
     */
    private val shownPhrases: List<PhraseItem>
        get() {
            val group = page.groups.getOrNull(groups.selected) ?: PhraseRules.defaultGroup
            return page.phrases.filter { it.group == group }
        }
    private val count: Int get() = if (showingPhrases) shownPhrases.size else clips.size
    /**
     * Top of the pill bar, which takes the bottom 48dp of the panel.
     */
    private val groupTop: Float get() = height - ink.dp(GROUP_BAR_DP)

    override fun onDraw(canvas: Canvas) {
        drawHeader(canvas, tabs, if (showingPhrases) Icon.PLUS else Icon.TRASH)
        val summary = when {
            showingPhrases -> "共 ${page.phrases.size} 条常用语，打输入码可直接出"
            clearArmed -> "再点一次右上角清空全部剪贴板"
            else -> "共 ${clips.size}/${actions.clipboardLimit} 条"
        }
        ink.text(canvas, summary, 12.5f, palette.gloss, width / 2f, headerHeight + ink.dp(SUMMARY_DP) / 2)
        // On the phrase tab the list stops at the group bar. On the clipboard tab it runs to 6dp
        // above the bottom edge.
        val listBottom = if (showingPhrases) groupTop else height - ink.dp(6f)
        list.set(0f, headerHeight + ink.dp(SUMMARY_DP), width.toFloat(), listBottom)
        // Must run after list is set, because the scroll maximum depends on list.height().
        arrange()
        canvas.save()
        canvas.clipRect(list)
        if (count == 0) {
            val hint = if (showingPhrases) "这组还没有常用语，点右上角 + 加一条" else "复制的文字和图片会出现在这里"
            ink.text(canvas, hint, 14f, palette.gloss, width / 2f, list.top + ink.dp(60f))
        }
        for (i in 0 until count) {
            val top = list.top + tops[i] - listScroll.offset
            val bottom = list.top + bottoms[i] - listScroll.offset
            // Cards that lie wholly outside the visible list are skipped.
            if (bottom < list.top || top > list.bottom) continue
            // The red delete strip is drawn at the card's place, and the card is then drawn
            // shifted left by swipeOffset so the strip shows through.
            if (i == swipeIndex && swipeOffset < 0f) {
                drawSwipeDelete(canvas, top, bottom)
                canvas.save()
                canvas.translate(swipeOffset, 0f)
                drawCard(canvas, i, top, bottom)
                canvas.restore()
            } else {
                drawCard(canvas, i, top, bottom)
            }
        }
        canvas.restore()
        if (showingPhrases) {
            groups.setBounds(ink.dp(6f), groupTop, width - ink.dp(6f), height - ink.dp(4f))
            groups.draw(canvas)
        }
        // Drawn last, so the preview's background fill covers the header, the list and the group
        // bar.
        if (preview != null) drawPreview(canvas, preview!!)
    }

    override fun swipeable(x: Float, y: Float): Boolean {
        // Phrases already have a delete target on the expanded card; only the
        // clipboard list opts into swipe-to-delete.
        if (showingPhrases || preview != null || !list.contains(x, y)) return false
        // Turns the view y into list content y. For example, y=200, list.top=60 and offset=100
        // give 240, which is compared with the ranges in tops and bottoms.
        val content = y - list.top + listScroll.offset
        val hit = (0 until count).firstOrNull { content in tops[it]..<bottoms[it] } ?: return false
        swipeIndex = hit
        swipeOffset = 0f
        clearArmed = false
        return true
    }

    override fun onSwipe(dx: Float) {
        // A drag of +30 becomes 0. A drag past the left edge stops at -width.
        swipeOffset = dx.coerceIn(-width.toFloat(), 0f)
    }

    override fun onSwipeEnd(flungLeft: Boolean, cancelled: Boolean) {
        val index = swipeIndex
        // A left fling confirms, and so does a drag past 40% of the width (for example, beyond
        // -432px on a 1080px view). The index is checked against clips again before it is used.
        val confirmed = !cancelled && index in clips.indices &&
            (flungLeft || swipeOffset < -width * SWIPE_DELETE_SHARE)
        // The swipe state is cleared before the early return, so a cancelled swipe redraws the
        // card in place.
        swipeIndex = -1
        swipeOffset = 0f
        if (!confirmed) return
        Haptics.tap(context)
        removeClip(index)
    }

    private fun removeClip(index: Int) {
        // The store returns the updated list, and ClipboardSync is told about the change.
        // keepScroll keeps the list where it was instead of jumping to the top.
        clips = ClipboardStore.remove(context, index, actions.clipboardLimit)
        ClipboardSync.changed()
        collapse(keepScroll = true)
    }

    private fun drawSwipeDelete(canvas: Canvas, top: Float, bottom: Float) {
        val margin = ink.dp(CARD_MARGIN_DP)
        card.set(margin, top, width - margin, bottom)
        ink.round(canvas, card, 12f, DELETE_RED)
        // The label is centred on tall cards only up to 34dp below the top, so it lines up with
        // the first line of text.
        val middle = min((top + bottom) / 2, top + ink.dp(34f))
        val right = width - margin - ink.dp(14f)
        // The text is right-aligned against a 14dp inset, and the trash icon sits just to its
        // left.
        val textLeft = right - ink.measure("删除", 15f)
        ink.icon(canvas, Icon.TRASH, textLeft - ink.dp(14f), middle, 18f, palette.onBrand)
        ink.textStart(canvas, "删除", 15f, palette.onBrand, textLeft, middle, right)
    }

    private fun drawPreview(canvas: Canvas, path: String) {
        canvas.drawColor(palette.board)
        // The bottom 60dp holds the buttons, and the image is fitted above that bar.
        val bar = height - ink.dp(PREVIEW_BAR_DP)
        val bitmap = previewBitmap(path)
        if (bitmap == null) {
            ink.text(canvas, "图片读不出来了", 15f, palette.gloss, width / 2f, bar / 2)
        } else {
            val maxWidth = width - ink.dp(20f)
            val maxHeight = bar - ink.dp(20f)
            // Takes the smaller ratio so the whole image fits, and it can scale up as well as
            // down. A 2000×500 bitmap in a 1000×500 area gives min(0.5, 1.0)=0.5, so it is shown
            // at 1000×250 and centred.
            val scale = min(maxWidth / bitmap.width, maxHeight / bitmap.height)
            val shownWidth = bitmap.width * scale
            val shownHeight = bitmap.height * scale
            card.set(
                (width - shownWidth) / 2,
                (bar - shownHeight) / 2,
                (width + shownWidth) / 2,
                (bar + shownHeight) / 2,
            )
            canvas.drawBitmap(bitmap, null, card, imagePaint)
        }
        // The buttons get equal cells across the width minus 20dp. Only the last one ("发送") is
        // filled with the brand colour.
        val cell = (width - ink.dp(20f)) / PREVIEW_BUTTONS.size
        PREVIEW_BUTTONS.forEachIndexed { i, label ->
            val left = ink.dp(10f) + cell * i
            card.set(left + ink.dp(4f), bar + ink.dp(8f), left + cell - ink.dp(4f), height - ink.dp(8f))
            val primary = i == PREVIEW_BUTTONS.lastIndex
            ink.round(canvas, card, 12f, if (primary) palette.brand else palette.surface)
            ink.text(canvas, label, 15f, if (primary) palette.onBrand else palette.text, card.centerX(), card.centerY(), primary)
        }
    }

    private fun previewBitmap(path: String): Bitmap? {
        // Returns the cached result when the same path is asked for again.
        previewDecoded?.let { (p, bmp) -> if (p == path) return bmp }
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        var sample = 1
        // Halves the size while both halved sides still cover the view. A 4000×3000 file on a
        // 1080×800 view passes at 2 (2000≥1080 and 1500≥800) and fails at 4 (1000<1080), so it
        // decodes at sample 2, which is 2000×1500.
        while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) sample *= 2
        val real = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeFile(path, real)
        previewDecoded = path to bmp
        return bmp
    }

    override fun onHold(x: Float, y: Float, rawX: Float) {
        if (showingPhrases || preview != null || !list.contains(x, y)) return
        val content = y - list.top + listScroll.offset
        val i = (0 until count).firstOrNull { content in tops[it]..<bottoms[it] } ?: return
        // Only clipboard image cards open a preview; holding a text card does nothing.
        val path = clips[i].image ?: return
        preview = path
        Haptics.tap(context)
        invalidate()
    }

    override fun onBack() {
        // Back closes an open preview before the panel handles it.
        if (preview != null) closePreview() else super.onBack()
    }

    private fun closePreview() {
        preview = null
        // Dropping the cached bitmap means the next preview decodes again.
        previewDecoded = null
        invalidate()
    }

    private var tops = FloatArray(0)
    private var bottoms = FloatArray(0)

    private fun arrange() {
        tops = FloatArray(count)
        bottoms = FloatArray(count)
        // Cards start 2dp below the list top with 8dp gaps between them. A card's height is its
        // content plus 14dp padding on each side, plus 40dp for the action row when it is
        // expanded. Content of 60dp gives a card of 88dp, and the next card starts at 2+88+8=98.
        var top = ink.dp(2f)
        for (i in 0 until count) {
            tops[i] = top
            val extra = if (i == expanded) ink.dp(ACTIONS_DP) else 0f
            bottoms[i] = top + contentHeight(i) + ink.dp(CARD_PADDING_DP) * 2 + extra
            top = bottoms[i] + ink.dp(CARD_GAP_DP)
        }
        // The maximum scroll is the total content height minus the visible list height.
        listScroll.max = top - list.height()
    }

    /**
     * Width minus two 10dp margins, two 14dp paddings and the 32dp chevron column, which is width
     * − 80dp.
     */
    private fun textWidth(): Int = (width - ink.dp(CARD_MARGIN_DP) * 2 - ink.dp(CARD_PADDING_DP) * 2 - ink.dp(CHEVRON_DP)).toInt()

    private fun contentHeight(i: Int): Float {
        // Image cards have a fixed 96dp content height. Text cards add a 24dp line when a phrase
        // has an input code.
        if (!showingPhrases && clips[i].image != null) return ink.dp(IMAGE_DP)
        return layout(i).height + if (codeOf(i) != null) ink.dp(CODE_LINE_DP) else 0f
    }

    /**
     * An empty code means no code line. Clipboard cards never have one.
     */
    private fun codeOf(i: Int): String? =
        if (showingPhrases) shownPhrases[i].code.ifEmpty { null } else null

    private fun textOf(i: Int): String = if (showingPhrases) shownPhrases[i].text else clips[i].text

    private fun layout(i: Int): StaticLayout {
        val text = textOf(i)
        val expand = i == expanded
        // The key holds the expanded flag, the width and the text, so cards with the same text
        // share one layout. A change of width misses the cache instead of reusing a layout built
        // for another width.
        val key = "$expand|${textWidth()}|$text"
        return layouts.getOrPut(key) {
            // Collapsed cards lay out at most 600 chars and 3 lines. Expanded cards lay out at
            // most 3000 chars and 15 lines, and the last line is ellipsized.
            val shown = if (expand) text.take(3000) else text.take(600)
            val code = CodeView.of(shown)
            // Text that CodeView treats as code gets 13dp monospace; other text gets 15.5dp in the
            // default typeface.
            textPaint.textSize = ink.dp(if (code.code) 13f else 15.5f)
            textPaint.typeface = if (code.code) Typeface.MONOSPACE else Typeface.DEFAULT
            textPaint.color = palette.text
            val spannable = if (code.code && highlight) colored(shown, code) else shown
            // textPaint is shared and changed for each build, so it is copied into a new TextPaint
            // for each layout. The width is kept at least 1.
            StaticLayout.Builder.obtain(spannable, 0, spannable.length, TextPaint(textPaint), textWidth().coerceAtLeast(1))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setMaxLines(if (expand) 15 else 3)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setLineSpacing(0f, 1.15f)
                .build()
        }
    }

    // Layouts keyed by expanded state, text width and text; cleared on collapse.
    private val layouts = HashMap<String, StaticLayout>()
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    private fun colored(text: String, code: CodeView): CharSequence {
        val span = SpannableString(text)
        for (s in code.spans) {
            // Spans that are reversed, empty or beyond the text are skipped rather than passed to
            // setSpan.
            if (s.start < 0 || s.end > text.length || s.start >= s.end) continue
            // Kinds other than keyword, string and comment all get numberColor.
            val color = when (s.kind) {
                "keyword" -> palette.brand
                "string" -> palette.fresh
                "comment" -> palette.gloss
                else -> numberColor
            }
            span.setSpan(ForegroundColorSpan(color), s.start, s.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Comments are also set in italics.
            if (s.kind == "comment") {
                span.setSpan(StyleSpan(Typeface.ITALIC), s.start, s.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return span
    }

    private fun drawCard(canvas: Canvas, i: Int, top: Float, bottom: Float) {
        val margin = ink.dp(CARD_MARGIN_DP)
        val pad = ink.dp(CARD_PADDING_DP)
        // card is one reusable RectF, reset for each shape that is drawn.
        card.set(margin, top, width - margin, bottom)
        ink.round(canvas, card, 12f, palette.surface)
        val image = if (showingPhrases) null else clips[i].image
        if (image != null) {
            val bitmap = thumbnail(image)
            if (bitmap != null) {
                val box = ink.dp(IMAGE_DP)
                // Keeps the aspect ratio at a 96dp height, so a 200×100 bitmap becomes 192dp wide,
                // capped at the text width.
                val shown = box * bitmap.width / bitmap.height
                card.set(margin + pad, top + pad, margin + pad + shown.coerceAtMost(textWidth().toFloat()), top + pad + box)
                canvas.drawBitmap(bitmap, null, card, null)
            } else {
                ink.textStart(canvas, "[图片]", 15f, palette.gloss, margin + pad, top + pad + ink.dp(IMAGE_DP) / 2, width - margin)
            }
        } else {
            canvas.save()
            canvas.translate(margin + pad, top + pad)
            layout(i).draw(canvas)
            canvas.restore()
            codeOf(i)?.let { code ->
                val at = top + pad + layout(i).height + ink.dp(CODE_LINE_DP) / 2
                ink.textStart(canvas, "输入码  $code", 12.5f, palette.gloss, margin + pad, at, width - margin)
            }
        }
        // Chevron hints at tap-to-expand; once expanded it reads as a collapse.
        val shown = i == expanded
        // The chevron sits in the 32dp column on the right, 11dp below the padding.
        ink.icon(canvas, if (shown) Icon.COLLAPSE else Icon.EXPAND, width - margin - ink.dp(CHEVRON_DP) / 2, top + pad + ink.dp(11f), 20f, palette.gloss)
        // The action row fills the bottom of an expanded card.
        if (shown) drawActions(canvas, bottom - ink.dp(ACTIONS_DP), bottom)
    }

    /** Labels for the expanded card, in the same order [onAction] reads them. */
    private fun actionLabels(): List<Pair<Icon, String>> {
        // Phrases get edit, move-to-top and delete. Image clips get only delete. Text clips get
        // edit, save as phrase, split and delete.
        if (showingPhrases) return listOf(Icon.PEN to "编辑", Icon.TOP to "移至首位", Icon.TRASH to "删除")
        if (clips.getOrNull(expanded)?.image != null) return listOf(Icon.TRASH to "删除")
        return listOf(Icon.PEN to "编辑", Icon.PLUS to "常用语", Icon.SPLIT to "拆词", Icon.TRASH to "删除")
    }

    private fun actionWidth(): Float =
        min(ink.dp(96f), (width - ink.dp(48f)) / actionLabels().size)

    private fun drawActions(canvas: Canvas, top: Float, bottom: Float) {
        val at = (top + bottom) / 2 - ink.dp(4f)
        // Slots start at the card's inner left edge, the same origin that tapList subtracts.
        var left = ink.dp(CARD_MARGIN_DP + CARD_PADDING_DP)
        for ((icon, label) in actionLabels()) {
            ink.icon(canvas, icon, left + ink.dp(9f), at, 17f, palette.gloss)
            ink.textStart(canvas, label, 13.5f, palette.text, left + ink.dp(22f), at, left + actionWidth())
            left += actionWidth()
        }
    }

    /**
     * Cached by path, with failed decodes stored as null. The sample doubles while half the height
     * is still at least 96dp in pixels, so the thumbnail stays at or above the box height.
     */
    private fun thumbnail(path: String): Bitmap? = thumbnails.getOrPut(path) {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        var sample = 1
        while (opts.outHeight / (sample * 2) >= ink.dp(IMAGE_DP)) sample *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private val thumbnails = HashMap<String, Bitmap?>()
    private val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val card = RectF()

    override fun onTap(x: Float, y: Float) {
        // While a preview is open, any tap closes it. A tap on the right half of the bottom bar
        // also sends the image.
        preview?.let { path ->
            // The right half of the bottom bar sends; everywhere else just closes.
            val sends = y > height - ink.dp(PREVIEW_BAR_DP) && x > width / 2f
            closePreview()
            if (sends) actions.commitImage(path)
            return
        }
        when {
            // The right icon is checked before the tabs because both lie in the header.
            y < headerHeight && isRightIcon(x, y) -> onRightIcon()
            y < headerHeight -> tabs.indexAt(x)?.let(::switchTab)
            showingPhrases && y > groupTop -> groups.indexAt(x)?.let {
                groups.selected = it
                lastGroup = page.groups[it]
                collapse()
            }
            list.contains(x, y) -> tapList(x, y - list.top + listScroll.offset)
        }
        // A tap on the right icon leaves clearArmed as it is so the next tap can clear. Every
        // other tap disarms it.
        if (y < headerHeight && isRightIcon(x, y)) return
        clearArmed = false
    }

    private fun switchTab(index: Int) {
        // Tapping the tab that is already selected keeps the scroll and expansion.
        if (index == tabs.selected) return
        tabs.selected = index
        collapse()
    }

    private fun collapse(keepScroll: Boolean = false) {
        expanded = -1
        // stop keeps the current offset, while reset returns the list to the top.
        if (keepScroll) listScroll.stop() else listScroll.reset()
        // The cache is emptied because expansion or indexes may now point to different text.
        layouts.clear()
    }

    private fun onRightIcon() {
        if (showingPhrases) {
            // Passing null opens the editor for a new phrase in the current group.
            actions.editPhrase(null, page.groups.getOrNull(groups.selected) ?: PhraseRules.defaultGroup)
            return
        }
        // With no clips, the icon neither arms nor clears.
        if (clips.isEmpty()) return
        if (clearArmed) {
            clips = ClipboardStore.clear(context, actions.clipboardLimit)
            ClipboardSync.changed()
            clearArmed = false
            collapse()
        } else {
            clearArmed = true
        }
    }

    private fun tapList(x: Float, y: Float) {
        // y is already in content coordinates here.
        val i = (0 until count).firstOrNull { y in tops[it]..<bottoms[it] } ?: return
        // The chevron target is the rightmost 50dp of the card's top 44dp.
        val onChevron = x > width - ink.dp(50f) &&
            y < tops[i] + ink.dp(44f)
        val onActionRow = i == expanded && y > bottoms[i] - ink.dp(ACTIONS_DP)
        when {
            onChevron -> {
                expanded = if (expanded == i) -1 else i
                layouts.clear()
            }
            // The slot index comes from the x offset divided by actionWidth, the same width
            // drawActions uses. For example, 170dp past the origin with 78dp slots gives 2, the
            // third action.
            onActionRow -> onAction(i, ((x - ink.dp(CARD_MARGIN_DP + CARD_PADDING_DP)) / actionWidth()).toInt())
            // A tap anywhere else on the card commits its text or image.
            showingPhrases -> actions.commitText(shownPhrases[i].text)
            else -> {
                val item = clips[i]
                val image = item.image
                if (image != null) actions.commitImage(image) else actions.commitText(item.text)
            }
        }
    }

    private fun onAction(i: Int, action: Int) {
        // Actions are matched by label, so actionLabels alone decides what each slot does. A tap
        // beyond the last slot returns without doing anything.
        val label = actionLabels().getOrNull(action)?.second ?: return
        if (showingPhrases) {
            val phrase = shownPhrases[i]
            when (label) {
                "编辑" -> actions.editPhrase(phrase, phrase.group)
                "移至首位" -> reloadPhrases(ClipboardStore.phraseToTop(context, phrase.index))
                "删除" -> reloadPhrases(ClipboardStore.removePhrase(context, phrase.index), keepScroll = true)
            }
            return
        }
        // "常用语" saves the clip text into lastGroup with an empty code and shows a toast naming
        // that group.
        when (label) {
            "编辑" -> actions.editClip(i, clips[i].text)
            "删除" -> removeClip(i)
            "拆词" -> actions.openPieces(clips[i].text)
            "常用语" -> {
                val group = lastGroup
                reloadPhrases(ClipboardStore.addPhrase(context, clips[i].text, group, ""))
                actions.toast("已加入常用语「$group」")
            }
        }
    }

    private fun reloadPhrases(page: PhrasePage, keepScroll: Boolean = false) {
        this.page = page
        groups.labels = page.groups
        // Picks lastGroup again if it still exists, otherwise the first group.
        groups.selected = page.groups.indexOf(lastGroup).coerceAtLeast(0)
        actions.phrasesChanged()
        collapse(keepScroll)
    }

    companion object {
        private const val CLIPS = 0
        private const val PHRASES = 1
        /**
         * The sizes below are in dp and are converted through ink.dp where they are used.
         */
        private const val SUMMARY_DP = 28f
        private const val GROUP_BAR_DP = 48f
        private const val PREVIEW_BAR_DP = 60f
        private const val CARD_GAP_DP = 8f
        private const val CARD_MARGIN_DP = 10f
        private const val CARD_PADDING_DP = 14f
        private const val CHEVRON_DP = 32f
        private const val IMAGE_DP = 96f
        private const val CODE_LINE_DP = 24f
        private const val ACTIONS_DP = 40f
        private const val SWIPE_DELETE_SHARE = 0.4f
        private const val DELETE_RED = 0xFFD93B3B.toInt()
        private val PREVIEW_BUTTONS = listOf("关闭", "发送")

        /** Last picked phrase group, shared by all panel instances. */
        var lastGroup: String = PhraseRules.defaultGroup
    }
}
