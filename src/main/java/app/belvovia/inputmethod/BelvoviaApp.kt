/*
 * Application entry point that initialises app logging when the process starts.
 */
package app.belvovia.inputmethod

import android.app.Application
import app.belvovia.inputmethod.core.AppLog

class BelvoviaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
    }
}
