/*
 * Builds the about page as two views returned from content(): a centred block with the brand icon,
 * app name and version, then an untitled group of two fixed text rows.
 */
package app.belvovia.inputmethod.settings.page

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.belvovia.inputmethod.R

class AboutActivity : PageActivity() {
    override val title = R.string.page_about

    override fun content(): List<View> {
        // versionName can be null in the package info, so orEmpty() turns it into an empty string
        // before it goes into the version line.
        val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        val identity =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                // Equal top and bottom padding frames the whole block, while the name and version
                // get only top padding so they stack under the 72 dp icon.
                setPadding(0, ui.dp(28), 0, ui.dp(28))
                addView(
                    ImageView(context).apply {
                        setImageResource(R.drawable.ic_brand)
                    },
                    LinearLayout.LayoutParams(ui.dp(72), ui.dp(72)),
                )
                addView(
                    ui.text(getString(R.string.app_name), 22f, ui.colors.text, bold = true).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, ui.dp(14), 0, 0)
                    },
                )
                addView(
                    ui.text(getString(R.string.about_version, version), 13f, ui.colors.secondary).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, ui.dp(4), 0, 0)
                    },
                )
            }
        return listOf(
            identity,
            ui.group(
                title = null,
                rows = arrayOf(
                    ui.row(R.string.about_local_title, R.string.about_local_note),
                    ui.row(R.string.about_license_title, R.string.about_license_note),
                ),
            ),
        )
    }
}
