/*
 * Hosts one WebView in a new full-size FrameLayout, first detaching it from any earlier parent.
 */
package net.norrorel.cm_sdk_android_v3

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.Keep

@Keep
class WebViewContainer(private val webView: WebView) {

    /**
     * Each call makes a fresh container and moves the same WebView into it, leaving earlier
     * containers empty.
     */
    fun createContainer(context: Context): FrameLayout {
        val container = FrameLayout(context)
        addWebViewSafely(container)
        return container
    }

    private fun addWebViewSafely(container: FrameLayout) {
        try {
            // Detach the web view from any previous parent before re-adding it
            webView.parent?.let { parent ->
                if (parent is ViewGroup) {
                    // A view may have only one parent, so addView on a still-attached view would
                    // throw.
                    parent.removeView(webView)
                }
            }
            container.addView(
                webView, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                        .LayoutParams.MATCH_PARENT
                )
            )
        } catch (e: Exception) {
            // Failures are only logged, without the exception, so the returned container may be
            // empty.
            Log.e("CMP SDK", "Error adding webview")
        }
    }
}
