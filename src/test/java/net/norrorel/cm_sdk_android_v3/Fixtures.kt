package net.norrorel.cm_sdk_android_v3

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Records every delegate callback in order. */
class RecordingDelegate : CMPManagerDelegate {
    val events = mutableListOf<String>()
    val consents = mutableListOf<Pair<String, Map<String, Any>>>()
    val errors = mutableListOf<String>()

    override fun didReceiveConsent(consent: String, jsonObject: Map<String, Any>) {
        events += "consent"
        consents += consent to jsonObject
    }
    override fun didShowConsentLayer() { events += "show" }
    override fun didCloseConsentLayer() { events += "close" }
    override fun didReceiveError(error: String) {
        events += "error"
        errors += error
    }
}

val urlConfig = UrlConfig(id = "c0de1d", domain = "delivery.consent.test", language = "EN", appName = "Test App")

/**
 * CMPManager is a process-wide singleton that keeps the first context and configuration it got;
 * Robolectric gives each test a new application, so each test clears the instance and builds a
 * new one for its own application, as the first getInstance of a process does.
 */
fun freshManager(
    delegate: CMPManagerDelegate,
    uiConfig: ConsentLayerUIConfig = ConsentLayerUIConfig(),
    config: UrlConfig = urlConfig
): CMPManager {
    clearManagerInstance()
    return CMPManager.getInstance(RuntimeEnvironment.getApplication(), config, uiConfig, delegate)
}

fun clearManagerInstance() {
    val field = CMPManager::class.java.getDeclaredField("instanceRef")
    field.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    (field.get(null) as AtomicReference<CMPManager?>).set(null)
}

fun <T : Activity> startActivity(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

/** A fresh manager set up as the KDoc shows: getInstance, then setActivity. */
fun managerWithActivity(
    delegate: CMPManagerDelegate,
    uiConfig: ConsentLayerUIConfig = ConsentLayerUIConfig(),
    config: UrlConfig = urlConfig
): CMPManager = freshManager(delegate, uiConfig, config).apply { setActivity(startActivity(Activity::class.java)) }

/** Runs everything queued on the main looper, posted work and Main-dispatcher coroutines alike. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Makes a call with a completion, lets the page answer, and returns what the completion got. */
fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
    var result: Result<T>? = null
    call { result = it }
    idleMain()
    return checkNotNull(result) { "the completion was not called" }
}

/** The WebView in the consent layer dialog that is showing, or null when none is. */
fun shownWebView(): WebView? {
    val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return null
    return findWebView(dialog.window!!.decorView)
}

private fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

fun WebView.lastLoadedUrl(): String = shadowOf(this).lastLoadedUrl
