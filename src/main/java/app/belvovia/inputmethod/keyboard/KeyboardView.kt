/*
 * A custom Android keyboard View that lays key rows out through the metrics object, paints them
 * with the painter, and turns multi-touch input into Listener calls. Each finger's key is kept in
 * pressed, and a touch may start an upward flick, a swipe trail, a long-press choice popup, a
 * space hold for voice or cursor dragging, or backspace auto-repeat. Delayed gestures are
 * Runnables posted on a main-looper Handler and removed on lift, cancel or detach. Move events go
 * to every tracker in turn, while a lift is resolved in priority order: flick, swipe, choice,
 * backspace, voice, cursor, then a plain key.
 */
package app.belvovia.inputmethod.keyboard

import android.content.Context
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.keyboard.layout.Key
import app.belvovia.inputmethod.keyboard.layout.KeySlot
import app.belvovia.inputmethod.keyboard.layout.KeyboardMetrics
import app.belvovia.inputmethod.keyboard.paint.KeyPainter
import app.belvovia.inputmethod.popup.ChoicePopup
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.theme.Palette
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The palette is used only while constructing, for metrics, painter, background, popup and trail,
 * so changing it later needs a new view.
 */
class KeyboardView(
    context: Context,
    palette: Palette,
    private val settings: Settings,
    private val listener: Listener,
) : View(context) {

    /**
     * Receives every output of the view; no text is committed here.
     */
    interface Listener {
        fun onKey(key: Key)
        fun onBackspaceDown()
        fun onClearBefore()
        fun onKeyChoice(text: String)
        fun onSideItem(item: String)
        fun onLanguageChoice(index: Int)
        /**
         * Returning true puts the held space into voice mode; false lets the hold fall back to
         * cursor mode when spaceCursor is on.
         */
        fun onVoiceHold(): Boolean
        fun onVoiceDrag(screenX: Float, screenY: Float)
        /**
         * cancel is false on a normal lift and true only from release, that is, on ACTION_CANCEL
         * or detach.
         */
        fun onVoiceRelease(cancel: Boolean)
        fun onCursorMove(steps: Int)
        /**
         * Gets the string built by trail.toJson from the current slots.
         */
        fun onSwipe(input: String)
    }

    private val metrics = KeyboardMetrics(resources.displayMetrics.density, settings.heightPercent, palette.keyRadius)
    private val painter = KeyPainter(palette, metrics, settings.keyTextSize.scale)
    /**
     * A tap in the side column gives haptic feedback before forwarding the item text.
     */
    private val side = SideColumn(metrics.density) { tapFeedback(); listener.onSideItem(it) }

    init {
        setBackgroundColor(palette.board)
    }

    private var rows: List<List<Key>> = emptyList()
    /**
     * Computed by relayout from rows and the current width; drawing and hit testing read only
     * slots, never rows.
     */
    private var slots: List<KeySlot> = emptyList()
    private val pressed = HashMap<Int, KeySlot>()   // pointerId -> 正按住的键
    private var cursorMode = false
    private var spaceAnchorX = 0f
    private var spaceAnchorY = 0f
    /**
     * -1 means no flick is tracked; only the first flickable finger down is followed.
     */
    private var flickPointer = -1
    private var flickSlot: KeySlot? = null
    /**
     * Armed means the finger is currently far enough up; broken is set once the path goes down or
     * too sideways and stays until endFlick.
     */
    private var flickArmed = false
    private var flickBroken = false
    private var flickX = 0f
    private var flickY = 0f
    private val timer = Handler(Looper.getMainLooper())
    private val choicePopup = ChoicePopup(this, palette)
    private var choiceItems = emptyList<String>()
    private val screenLocation = IntArray(2)
    /**
     * -1 when no long press is pending; a newer finger with choices takes the pending long press
     * over.
     */
    private var longPressPointer = -1
    private var longPressX = 0f
    private var spacePointer = -1
    private val trail = SwipeTrail(palette, resources.displayMetrics.density)
    private var choiceKey: Key? = null
    private var choiceAnchorX = 0f
    private var choiceAnchorY = 0f
    /**
     * The popup selection follows the finger only after it has moved past the slop along the
     * popup's axis.
     */
    private var choiceTracking = false
    /**
     * Used in place of key.choices for the Language key; languageChoice is the index selected
     * first.
     */
    var languageChoices = emptyList<String>()
    var languageChoice = 0
    private var voiceMode = false

    /**
     * pressed is cleared because its slots belong to the old layout and would stay highlighted.
     */
    fun setRows(rows: List<List<Key>>, side: Boolean = false) {
        this.rows = rows
        this.side.enabled = side
        pressed.clear()
        relayout()
    }

    var swipeLayout = false

    /**
     * Swipe typing needs both the layout flag and the user setting.
     */
    private val swipeOn get() = swipeLayout && settings.swipeInput

    var sideItems: List<String>
        get() = side.items
        set(items) { side.items = items; invalidate() }

    var heightPercent = settings.heightPercent
        set(percent) {
            field = percent
            metrics.setHeightPercent(percent)
            relayout()
            requestLayout()
        }

    val baseHeight: Float get() = metrics.baseHeight

    var chinese: Boolean
        get() = painter.chinese
        set(value) { painter.chinese = value; invalidate() }

    var shift: ShiftState
        get() = painter.shift
        set(value) { painter.shift = value; invalidate() }

    var enterLabel: String?
        get() = painter.enterLabel
        set(value) { painter.enterLabel = value; invalidate() }

    var languageLabel: String
        get() = painter.languageLabel
        set(value) { painter.languageLabel = value; invalidate() }

    var languageHint: String
        get() = painter.languageHint
        set(value) { painter.languageHint = value; invalidate() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width follows the parent spec as given, but the height is always metrics.height
        // whatever mode the spec carries.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), metrics.height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = relayout()

    private fun relayout() {
        // Before the first layout width is 0, so onSizeChanged runs this again with the real
        // width.
        slots = metrics.layout(rows, side.enabled, width)
        side.bounds = metrics.sideBounds(width)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A slot is highlighted while any finger holds it.
        for (slot in slots) painter.drawKey(canvas, slot, slot in pressed.values)
        if (side.enabled) painter.drawSide(canvas, side)
        // An armed flick shows its own bubble and returns early, which hides both the swipe trail
        // and the ordinary key bubbles.
        val flicking = flickSlot?.takeIf { flickArmed }
        if (flicking == null) trail.draw(canvas)
        if (flicking != null) {
            // Backspace shows a fixed clear text; any other key shows its flick text, and if that
            // is null drawing goes on to nothing further.
            val text = if (flicking.key == Key.Backspace) context.getString(R.string.flick_clear_bubble) else flicking.key.flick
            if (text != null) {
                painter.drawBubble(canvas, flicking, width, text)
                return
            }
        } else if (settings.keyPopup) {
            // Ordinary bubbles are suppressed while the choice popup is open.
            pressed.values.filter { it.key.poppable && !choicePopup.showing }
                .forEach { painter.drawBubble(canvas, it, width) }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The side column sees each event first; when it consumes it, no key logic runs.
        if (side.onTouch(event, ::invalidate)) return true
        val index = event.actionIndex
        val pid = event.getPointerId(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // While a swipe is in progress, extra fingers are ignored.
                if (trail.swiping) return true
                trail.clear()
                // slotAt returns the nearest slot, so null only when there are no slots.
                val slot = slotAt(event.getX(index), event.getY(index)) ?: return true
                // A trail starts only for the first finger, and only on a letter.
                if (swipeOn && slot.key is Key.Letter && pressed.isEmpty()) {
                    trail.begin(pid, event.getX(index), event.getY(index), slot.bounds.width())
                }
                pressed[pid] = slot
                // A second flickable finger is not followed while one flick is tracked.
                if (flickPointer < 0 && flickable(slot.key)) {
                    flickPointer = pid; flickSlot = slot
                    flickX = event.getX(index); flickY = event.getY(index)
                    flickArmed = false; flickBroken = false
                }
                tapFeedback()
                when (slot.key) {
                    Key.Backspace -> {
                        // Backspace deletes once at press; the repeat starts after
                        // REPEAT_DELAY_MS.
                        if (settings.flickClear) listener.onBackspaceDown()
                        listener.onKey(Key.Backspace)
                        timer.postDelayed(repeatBackspace, REPEAT_DELAY_MS)
                    }
                    is Key.Space -> { spacePointer = pid; spaceAnchorX = event.getX(index); spaceAnchorY = event.getY(index); cursorMode = false; voiceMode = false
                        // The hold waits 400 ms when voice hold is on, else 350 ms.
                        timer.postDelayed(spaceHold, if (settings.voiceHoldSpace) VOICE_HOLD_MS else LONG_PRESS_MS) }
                    else -> {
                        // The long press is scheduled only for keys with choices while no popup is
                        // showing.
                        if (choicesOf(slot.key).isNotEmpty() && !choicePopup.showing) {
                            timer.removeCallbacks(longPress)
                            longPressPointer = pid
                            longPressX = event.getX(index)
                            timer.postDelayed(longPress, LONG_PRESS_MS)
                        }
                    }
                }
            }
            // Each tracker checks its own pointer id, so all four can run on the same event.
            MotionEvent.ACTION_MOVE -> { trackFlick(event); trackSwipe(event); trackChoices(event); trackCursor(event) }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // An armed flick takes over the lift: the key itself is never sent. An unarmed
                // flick ends here and the lift falls through to normal handling.
                if (pid == flickPointer) {
                    val slot = flickSlot?.takeIf { flickArmed }
                    endFlick()
                    if (slot != null) {
                        if (pid == trail.pointer) trail.clear()
                        if (slot.key == Key.Backspace) timer.removeCallbacks(repeatBackspace)
                        pressed.remove(pid)
                        flick(slot.key)
                        invalidate()
                        return true
                    }
                }
                // A completed swipe sends its data and skips the key output; a trail that never
                // became a swipe is dropped and the tap goes on.
                if (pid == trail.pointer) {
                    val swiped = trail.swiping
                    if (swiped) listener.onSwipe(trail.toJson(slots))
                    trail.clear()
                    if (swiped) {
                        pressed.remove(pid); invalidate(); return true
                    }
                }
                // These flags are read before the space and long-press state below is reset.
                val key = pressed.remove(pid)
                val wasChoice = pid == longPressPointer && choicePopup.showing
                val wasCursor = pid == spacePointer && cursorMode
                val wasVoice = pid == spacePointer && voiceMode
                if (pid == spacePointer) { timer.removeCallbacks(spaceHold); cursorMode = false; voiceMode = false; spacePointer = -1 }
                if (pid == longPressPointer) { timer.removeCallbacks(longPress); longPressPointer = -1 }
                when {
                    // finish returns the chosen index or null; the Language key reports the index,
                    // other keys report the chosen text.
                    wasChoice -> choicePopup.finish()?.let { if (choiceKey == Key.Language) listener.onLanguageChoice(it) else listener.onKeyChoice(choiceItems[it]) }
                    // Backspace was already sent at press, so the lift only stops the repeat.
                    key?.key == Key.Backspace -> timer.removeCallbacks(repeatBackspace)
                    wasVoice -> listener.onVoiceRelease(false)
                    wasCursor -> Unit
                    // key is null when the swipe tracker removed the finger after it left its key,
                    // so nothing is typed.
                    key != null -> listener.onKey(key.key)
                }
            }
            MotionEvent.ACTION_CANCEL -> release()
        }
        invalidate()
        return true
    }

    private fun trackSwipe(event: MotionEvent) {
        if (trail.pointer < 0 || choicePopup.showing) return
        val i = event.findPointerIndex(trail.pointer)
        if (i < 0) return
        var leftKey = false
        // Historical samples are fed first so the trail keeps every point between events; if any
        // add returns true, the finger counts as having left its key.
        for (h in 0 until event.historySize) {
            leftKey = trail.add(event.getHistoricalX(i, h), event.getHistoricalY(i, h)) || leftKey
        }
        leftKey = trail.add(event.getX(i), event.getY(i)) || leftKey
        if (leftKey) {
            // Removing the press keeps the lift from typing the starting letter and cancels its
            // pending long press.
            pressed.remove(trail.pointer)
            if (longPressPointer == trail.pointer) { timer.removeCallbacks(longPress); longPressPointer = -1 }
        }
    }

    private fun flickable(key: Key): Boolean =
        (key is Key.Letter && key.flickShift) ||
            (settings.flickSymbols && key.flick != null) ||
            (settings.flickClear && key == Key.Backspace)

    private fun trackFlick(event: MotionEvent) {
        if (flickSlot == null || flickBroken) return
        val i = event.findPointerIndex(flickPointer)
        if (i < 0 || choicePopup.showing) return
        for (h in 0 until event.historySize) followFlick(event.getHistoricalX(i, h), event.getHistoricalY(i, h))
        followFlick(event.getX(i), event.getY(i))
    }

    private fun followFlick(x: Float, y: Float) {
        if (flickBroken) return
        // Screen y grows downward, so up is positive when the finger moves upward.
        val up = flickY - y
        val side = abs(x - flickX)
        // Inside the slop nothing is decided; with density 2 that is 20 px.
        if (hypot(x - flickX, up) < TRACK_SLOP_DP * metrics.density) return
        // With up = 30 and sideways = 40, 40 > 1.2 × 30 = 36, so the flick breaks and stays
        // broken.
        if (up <= 0 || side > FLICK_SLOPE * up) {
            flickBroken = true; flickArmed = false; return
        }
        // Once the finger moves clearly upward, a pending long press on the same finger is
        // cancelled.
        if (flickPointer == longPressPointer) { timer.removeCallbacks(longPress); longPressPointer = -1 }
        // Armed is recomputed on every sample, so sliding back below 18 dp (54 px at density 3)
        // disarms it.
        flickArmed = up > FLICK_DP * metrics.density
        // 上划已成立时停止退格连删
        if (flickArmed && flickSlot?.key == Key.Backspace) timer.removeCallbacks(repeatBackspace)
    }

    private fun endFlick() { flickPointer = -1; flickSlot = null; flickArmed = false; flickBroken = false }

    /**
     * A letter with flickShift sends Shift even if it also has flick text.
     */
    private fun flick(key: Key) {
        when {
            key == Key.Backspace -> listener.onClearBefore()
            key is Key.Letter && key.flickShift -> listener.onKey(Key.Shift)
            key.flick != null -> listener.onKeyChoice(key.flick!!)
        }
    }

    private fun choicesOf(key: Key): List<String> =
        if (key == Key.Language) languageChoices else key.choices

    private fun openChoices() {
        // Runs from the timer; if the finger was already removed from pressed, for example by
        // swiping, nothing opens.
        val slot = pressed[longPressPointer] ?: return
        val key = slot.key
        choiceKey = key
        choiceItems = choicesOf(key)
        if (choiceItems.isEmpty()) return
        choiceTracking = false
        Haptics.hold(context)
        getLocationOnScreen(screenLocation)
        choicePopup.show(choiceItems.map { ChoicePopup.Item(it) },
            when {
                key == Key.Language -> languageChoice
                key is Key.Letter && settings.longPressUpper -> 0
                else -> key.initialChoice
            },
            screenLocation[0] + slot.bounds.centerX(), slot.bounds.top, key is Key.Letter, key == Key.Language)
        // Anchors are in screen coordinates: x from where the finger went down, y from the key's
        // centre.
        choiceAnchorX = longPressX + screenLocation[0]
        choiceAnchorY = screenLocation[1] + slot.bounds.centerY()
        invalidate()
    }

    private fun trackChoices(event: MotionEvent) {
        if (!choicePopup.showing) return
        val i = event.findPointerIndex(longPressPointer)
        val slot = pressed[longPressPointer] ?: return
        if (i < 0) return
        getLocationOnScreen(screenLocation)
        val px = event.getX(i) + screenLocation[0]
        val py = event.getY(i) + screenLocation[1]
        // The Language popup responds to vertical movement, the others to horizontal; once set,
        // tracking stays on until the next popup.
        if (abs(if (choiceKey == Key.Language) py - choiceAnchorY else px - choiceAnchorX) > TRACK_SLOP_DP * metrics.density) choiceTracking = true
        // The flag is true when the finger is more than one row below the key's bottom.
        if (choiceTracking) choicePopup.track(px, event.getY(i) > slot.bounds.bottom + metrics.rowHeight, py)
    }

    private fun onSpaceHold() {
        // Guards against a hold firing after the space was lifted or a mode was already entered.
        if (spacePointer < 0 || cursorMode || voiceMode) return
        if (settings.voiceHoldSpace && listener.onVoiceHold()) {
            voiceMode = true
            Haptics.hold(context)
            invalidate()
        } else if (settings.spaceCursor) enterCursorMode()
    }

    private fun trackVoice(event: MotionEvent) {
        val i = event.findPointerIndex(spacePointer)
        if (i < 0) return
        getLocationOnScreen(screenLocation)
        listener.onVoiceDrag(screenLocation[0] + event.getX(i), screenLocation[1] + event.getY(i))
    }

    private fun enterCursorMode() {
        if (spacePointer < 0 || cursorMode) return
        cursorMode = true
        Haptics.hold(context)
    }

    private fun trackCursor(event: MotionEvent) {
        if (voiceMode) { trackVoice(event); return }
        val i = event.findPointerIndex(spacePointer)
        if (i < 0) return
        val dx = event.getX(i) - spaceAnchorX
        val step = CURSOR_STEP_DP * metrics.density
        // A mostly horizontal drag longer than one step enters cursor mode before the hold timer
        // fires.
        if (!cursorMode && settings.spaceCursor && abs(dx) > step && abs(dx) > abs(event.getY(i) - spaceAnchorY)) enterCursorMode()
        if (!cursorMode) return
        // toInt truncates toward zero. With a 28 px step, dx = -70 gives -2 steps, the anchor
        // moves -56 px, and -14 px carries over to the next move.
        val steps = (dx / step).toInt()
        if (steps == 0) return
        // The anchor advances only by whole steps, so the remainder carries over.
        spaceAnchorX += steps * step
        listener.onCursorMove(steps)
    }

    private fun release() {
        // Clears every gesture at once; an active voice session is reported as cancelled.
        pressed.clear(); trail.clear(); endFlick()
        timer.removeCallbacks(repeatBackspace)
        timer.removeCallbacks(longPress)
        timer.removeCallbacks(spaceHold)
        if (voiceMode) listener.onVoiceRelease(true)
        spacePointer = -1; cursorMode = false; voiceMode = false; longPressPointer = -1
        if (choicePopup.showing) choicePopup.finish()
    }

    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); release() }

    /**
     * A repeat breaks any backspace flick, so a long hold keeps deleting one by one instead of
     * clearing on release; it reposts every 50 ms until removed.
     */
    private val repeatBackspace = object : Runnable {
        override fun run() {
            if (flickSlot?.key == Key.Backspace) { flickBroken = true; flickArmed = false }
            listener.onKey(Key.Backspace)
            timer.postDelayed(this, REPEAT_INTERVAL_MS)
        }
    }
    private val longPress = Runnable { openChoices() }
    private val spaceHold = Runnable { onSpaceHold() }

    private fun tapFeedback() { Haptics.tap(context) }

    /** 命中键，包括上下左右相邻的间隙，间隙取最近的那个键。 */
    private fun slotAt(x: Float, y: Float): KeySlot? =
        slots.minByOrNull { slot ->
            val dx = maxOf(slot.bounds.left - x, 0f, x - slot.bounds.right)
            val dy = maxOf(slot.bounds.top - y, 0f, y - slot.bounds.bottom)
            dx * dx + dy * dy
        }

    /**
     * The DP values are multiplied by metrics.density before they are compared with pixel
     * distances.
     */
    private companion object {
        const val LONG_PRESS_MS = 350L
        const val VOICE_HOLD_MS = 400L
        const val CURSOR_STEP_DP = 14f
        const val FLICK_DP = 18f
        const val FLICK_SLOPE = 1.2f
        const val TRACK_SLOP_DP = 10f
        const val REPEAT_DELAY_MS = 400L
        const val REPEAT_INTERVAL_MS = 50L
    }

}
