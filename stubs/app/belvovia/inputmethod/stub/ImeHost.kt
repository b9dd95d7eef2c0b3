package app.belvovia.inputmethod.stub

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import app.belvovia.inputmethod.candidates.CandidateBarView
import app.belvovia.inputmethod.candidates.Toolbar
import app.belvovia.inputmethod.keyboard.KeyboardView
import app.belvovia.inputmethod.keyboard.layout.Key
import app.belvovia.inputmethod.keyboard.layout.KeySlot
import app.belvovia.inputmethod.service.BelvoviaInputMethodService
import app.belvovia.inputmethod.settings.ToolbarTool
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the part of Android that hosts an input method: an activity with a text field,
 * the keyboard service bound to that field the way the system binds it (create, input view,
 * start input with the field's connection, start input view), laid out at a phone's size, and a
 * finger that touches what is drawn.
 */
class ImeHost private constructor(val activity: Activity, val edit: EditText, val service: BelvoviaInputMethodService, private val app: String?) {

    /** The input view the service has now; it sets a new one whenever it rebuilds. */
    val inputView: View
        get() = InputMethodService::class.java.getDeclaredField("mInputView").apply { isAccessible = true }.get(service) as View

    /** The selection last reported to the service, as the system tracks it. */
    private var selection = -1 to -1

    val keyboard: KeyboardView get() = find(inputView, KeyboardView::class.java)!!
    val bar: CandidateBarView get() = find(inputView, CandidateBarView::class.java)!!
    val text: String get() = edit.text.toString()

    /** Builds the input view again, as the system does after the service asks for it. */
    fun showInputView() {
        service.setInputView(service.onCreateInputView())
        layout()
        startInput()
    }

    fun startInput(restarting: Boolean = false) {
        val info = EditorInfo()
        info.packageName = app ?: activity.packageName
        val connection = edit.onCreateInputConnection(info)
        val start = InputMethodService::class.java.getDeclaredMethod(
            "doStartInput", android.view.inputmethod.InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType,
        )
        start.isAccessible = true
        start.invoke(service, connection, info, restarting)
        service.onStartInputView(info, restarting)
        selection = edit.selectionStart to edit.selectionEnd
        idle()
        layout()
    }

    /** The user leaves the field: the service finishes its input view, as the system calls it. */
    fun finish() {
        service.onFinishInputView(true)
        idle()
    }

    /** Tells the service that the field's selection moved, as the system does after each edit. */
    fun reportSelection() {
        val now = edit.selectionStart to edit.selectionEnd
        if (now == selection) return
        val old = selection
        selection = now
        val text = edit.text
        service.onUpdateSelection(old.first, old.second, now.first, now.second,
            BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text))
        idle()
    }

    fun layout() {
        val root = inputView
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        idle()
    }

    /** The key on the keyboard that types [c]: letters, space, Enter, or a key labelled so. */
    fun slot(c: Char): KeySlot = slots().first { slot ->
        when (val key = slot.key) {
            is Key.Letter -> key.char == c.lowercaseChar()
            is Key.Space -> c == ' '
            is Key.Enter -> c == '\n'
            is Key.Digit -> key.digit == c
            is Key.Zhuyin -> key.code == c
            else -> key.label == c.toString()
        }
    }

    fun slot(key: Key): KeySlot = slots().first { it.key == key }

    @Suppress("UNCHECKED_CAST")
    fun slots(): List<KeySlot> {
        if (keyboard.width == 0) layout()
        val field = KeyboardView::class.java.getDeclaredField("slots").apply { isAccessible = true }
        return field.get(keyboard) as List<KeySlot>
    }

    fun type(text: String) = text.forEach { touch(slot(it)) }

    fun touch(slot: KeySlot) = tap(keyboard, slot.bounds.centerX(), slot.bounds.centerY())

    /** A finger down and up at ([x], [y]) on [view]. */
    fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x, y, 0))
        idle()
        reportSelection()
    }

    /** A tap on the toolbar's button for [tool], found where the bar draws it. */
    fun tool(tool: ToolbarTool) {
        val toolbar = CandidateBarView::class.java.getDeclaredField("toolbar").apply { isAccessible = true }.get(bar) as Toolbar
        fun visible() = (0 until bar.width).filter { x ->
            !toolbar.onLogo(x.toFloat()) && !toolbar.onHide(x.toFloat(), bar.width) && toolbar.toolAt(x.toFloat(), bar.width) == tool
        }
        var xs = visible()
        // A tool past the last visible slot is reached by dragging the toolbar along.
        repeat(3) { if (xs.isEmpty()) { drag(bar, bar.width * 0.7f, bar.width * 0.2f, bar.height / 2f); xs = visible() } }
        tap(bar, (xs.first() + xs.last()) / 2f, bar.height / 2f)
        layout()
    }

    /** A finger that drags sideways across [view] from [fromX] to [toX]. */
    fun drag(view: View, fromX: Float, toX: Float, y: Float) = drag(view, fromX, y, toX, y)

    /** A finger that drags across [view] from ([fromX], [fromY]) to ([toX], [toY]). */
    fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        var time = SystemClock.uptimeMillis()
        val start = time
        view.dispatchTouchEvent(MotionEvent.obtain(start, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        for (step in 1..STEPS) {
            time += 16
            view.dispatchTouchEvent(MotionEvent.obtain(start, time, MotionEvent.ACTION_MOVE,
                fromX + (toX - fromX) * step / STEPS, fromY + (toY - fromY) * step / STEPS, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, time + 300, MotionEvent.ACTION_UP, toX, toY, 0))
        idle()
    }

    /** The open panel or floating editor of class [name] (a simple class name), if it is showing. */
    fun view(name: String): View? = findNamed(inputView, name)

    /** A finger that stays down on [slot] until [release]. */
    fun press(slot: KeySlot) {
        val time = SystemClock.uptimeMillis()
        keyboard.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, slot.bounds.centerX(), slot.bounds.centerY(), 0))
        idle()
    }

    fun release(slot: KeySlot) {
        val time = SystemClock.uptimeMillis()
        keyboard.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, slot.bounds.centerX(), slot.bounds.centerY(), 0))
        idle()
        reportSelection()
    }

    /** Lets [ms] pass on the main thread in steps, while the service's own threads run. */
    fun pass(ms: Long) {
        repeat((ms / STEP_MS).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(STEP_MS))
            Thread.sleep(10)
        }
        reportSelection()
    }

    /** A finger that slides up from [slot] before lifting: the key's flick. */
    fun flick(slot: KeySlot) {
        val x = slot.bounds.centerX()
        val y = slot.bounds.centerY()
        val rise = 30f * keyboard.resources.displayMetrics.density
        val time = SystemClock.uptimeMillis()
        keyboard.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        keyboard.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x, y - rise, 0))
        keyboard.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x, y - rise, 0))
        idle()
        reportSelection()
    }

    /** A finger that slides over the letters of [word] in one stroke. */
    fun swipe(word: String) {
        val centres = word.map { slot(it).bounds.let { b -> b.centerX() to b.centerY() } }
        var time = SystemClock.uptimeMillis()
        val start = time
        keyboard.dispatchTouchEvent(MotionEvent.obtain(start, time, MotionEvent.ACTION_DOWN, centres[0].first, centres[0].second, 0))
        for ((from, to) in centres.zipWithNext()) {
            for (step in 1..STEPS) {
                time += 8
                val x = from.first + (to.first - from.first) * step / STEPS
                val y = from.second + (to.second - from.second) * step / STEPS
                keyboard.dispatchTouchEvent(MotionEvent.obtain(start, time, MotionEvent.ACTION_MOVE, x, y, 0))
            }
        }
        keyboard.dispatchTouchEvent(MotionEvent.obtain(start, time + 8, MotionEvent.ACTION_UP, centres.last().first, centres.last().second, 0))
        idle()
        reportSelection()
    }

    /** Saves what [view] shows as a PNG. */
    fun screenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        const val WIDTH = 1080
        const val HEIGHT = 2000
        private var bound: ServiceController<BelvoviaInputMethodService>? = null
        private const val STEPS = 6
        private const val STEP_MS = 50L

        /** Opens a field of [inputType], in the app [packageName] (this one when null), and binds the keyboard to it. */
        fun start(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0, packageName: String? = null): ImeHost {
            KeyStoreStub.install()
            // The system binds one input method at a time: a keyboard left bound is unbound first.
            bound?.let { runCatching { it.destroy() } }
            val screen = Robolectric.buildActivity(Activity::class.java).setup()
            val activity = screen.get()
            val field = EditText(activity).apply { this.inputType = inputType; this.imeOptions = imeOptions }
            activity.setContentView(LinearLayout(activity).apply { addView(field, ViewGroup.LayoutParams(-1, -2)) })
            field.requestFocus()
            // The field's window has focus, as the system gives it; key events reach only such a window.
            screen.windowFocusChanged(true)
            val controller = Robolectric.buildService(BelvoviaInputMethodService::class.java).create()
            bound = controller
            val service = controller.get()
            // The system gives the keyboard's window a token and shows it, so the input view is attached.
            val window = service.window
            window.javaClass.getDeclaredMethod("setToken", IBinder::class.java).apply { isAccessible = true }.invoke(window, Binder())
            window.show()
            waitForEngine()
            return ImeHost(activity, field, service, packageName).apply { showInputView() }
        }

        /** The engine loads on a worker thread and reports back on the main one. */
        fun waitForEngine() {
            val deadline = System.currentTimeMillis() + 20_000
            while (Thread.getAllStackTraces().keys.any { it.name == "belvovia-engine-load" } && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
            }
            idle()
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        fun findNamed(view: View, name: String): View? {
            if (view.javaClass.simpleName == name) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) findNamed(view.getChildAt(i), name)?.let { return it }
            return null
        }

        fun <T> find(view: View, type: Class<T>): T? {
            if (type.isInstance(view)) return type.cast(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
            return null
        }
    }
}
