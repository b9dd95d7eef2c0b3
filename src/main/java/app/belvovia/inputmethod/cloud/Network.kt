/*
 * Reports whether the active network carries Wi-Fi or Ethernet transport, answering false whenever
 * the connectivity service or the active network's capabilities can't be obtained.
 */
package app.belvovia.inputmethod.cloud

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Whether the active network is Wi-Fi or Ethernet. */
object Network {
    fun onWifi(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // A thrown exception or a null capabilities result both make the check return false.
        val capabilities = runCatching {
            manager.getNetworkCapabilities(manager.activeNetwork)
        }.getOrNull() ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
