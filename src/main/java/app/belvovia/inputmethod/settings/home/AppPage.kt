/*
 * A settings page supplies an optional header, a built body, and staleness.
 */
package app.belvovia.inputmethod.settings.home

import android.view.View

interface AppPage {
    fun header(): View?

    fun build(): View

    fun stale(): Boolean = false
}
