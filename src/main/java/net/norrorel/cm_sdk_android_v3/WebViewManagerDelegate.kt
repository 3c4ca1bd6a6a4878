/*
 * Callbacks for consent, open and error messages from a web view, plus a link-click handler.
 */
package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep

@Keep
interface WebViewManagerDelegate {
    fun didReceiveConsentMessage(consent: String, jsonObject: Map<String, Any?>)

    fun didReceiveOpenMessage()

    fun didReceiveError(error: String)

    var onClickLinkCallback: OnClickLinkCallback?
}
