/*
 * Hosts a RECORD_AUDIO runtime request for callers that are not activities. request() stores the
 * callback in a static slot and starts this activity in a new task. onCreate asks the system, and
 * the outcome is reported once through that slot, which is then cleared.
 */
package app.belvovia.inputmethod.voice

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * 仅承载 `RECORD_AUDIO` 运行时授权。键盘用这个 Activity 发起
 * `requestPermissions()`，结果经 `request` 传入的回调返回。
 */
class MicrophonePermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the earlier request's result still arrives, so the request is not
        // repeated.
        if (savedInstanceState == null) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST) return
        // An empty result, as from an interrupted request, counts as denied.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        finish()
        // Clearing the slot keeps onDestroy from reporting a second time.
        pending?.invoke(granted)
        pending = null
    }

    override fun onDestroy() {
        // Finishing without a result reports denial; a configuration change is skipped because a
        // new instance takes over.
        if (isFinishing && pending != null && !isChangingConfigurations) {
            pending?.invoke(false)
            pending = null
        }
        super.onDestroy()
    }

    companion object {
        private const val REQUEST = 1
        /**
         * A second request replaces a callback that has not yet been reported.
         */
        private var pending: ((Boolean) -> Unit)? = null

        fun granted(context: Context): Boolean =
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        fun request(context: Context, onResult: (Boolean) -> Unit) {
            pending = onResult
            context.startActivity(
                Intent(context, MicrophonePermissionActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION),
            )
        }
    }
}
