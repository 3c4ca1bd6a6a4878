/*
 * Callbacks a host implements to receive consent data, consent-layer show and close events, and
 * errors.
 */
package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep

@Keep
interface CMPManagerDelegate {
    fun didReceiveConsent(consent: String, jsonObject: Map<String, Any>)
    fun didShowConsentLayer()
    fun didCloseConsentLayer()
    fun didReceiveError(error: String)
}
