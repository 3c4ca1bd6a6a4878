package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep

/**
 * Receives the connectivity changes reported by [NetworkMonitor].
 */
@Keep
interface NetworkMonitorDelegate {
    fun networkStatusDidChange(isConnected: Boolean)
}
