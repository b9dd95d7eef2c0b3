package app.belvovia.inputmethod

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.belvovia.inputmethod.stub.ImeHost
import org.robolectric.shadows.ShadowAlertDialog

/** What a person does on a settings page: read its texts, tap a row, fill in a dialog. */
object Pages {
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts(page: Activity): List<String> = texts(page.window.decorView)

    fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /** Taps the row that shows [text]: the first such text that sits in something clickable. */
    fun click(page: Activity, text: String) {
        val row = views(page.window.decorView).filter { it is TextView && it.text.toString() == text }.firstNotNullOf { found ->
            var view: View? = found
            while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
            view
        }
        row.performClick()
        ImeHost.idle()
    }

    /** Taps the row [title], types [value] in the dialog it opens and confirms. */
    fun enter(page: Activity, title: String, value: String) {
        click(page, title)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(value)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ImeHost.idle()
    }
}
