package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep

/**
 * Called when a link in the consent layer is clicked. Returning true consumes the click, so the
 * WebView does not load the URL itself.
 */
@Keep
fun interface OnClickLinkCallback {
    fun onClickLink(url: String): Boolean
}
