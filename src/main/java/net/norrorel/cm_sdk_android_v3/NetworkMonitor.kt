/*
 * Reports internet availability changes to an optional delegate through a ConnectivityManager
 * callback, and can also check on demand whether the active network offers internet capability.
 * The callback is built once at construction and reused, so events reach the delegate only after
 * startMonitoring registers it, and stopMonitoring unregisters that same instance.
 */
package net.norrorel.cm_sdk_android_v3

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.Keep
import androidx.annotation.RequiresApi

@Keep
class NetworkMonitor(private val context: Context) {
    /**
     * Read at each callback, so it can be set or changed after monitoring starts; while it is
     * null, status changes are dropped.
     */
    var delegate: NetworkMonitorDelegate? = null
    private val networkCallback: ConnectivityManager.NetworkCallback
    private val connectivityManager: ConnectivityManager

    init {
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                delegate?.networkStatusDidChange(true)
            }

            override fun onLost(network: Network) {
                delegate?.networkStatusDidChange(false)
            }
        }
    }

    fun startMonitoring() {
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    fun stopMonitoring() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    @get:RequiresApi(Build.VERSION_CODES.M)
    val isConnected: Boolean
        get() {
            // A missing active network and missing capabilities both count as not connected.
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        }
}
