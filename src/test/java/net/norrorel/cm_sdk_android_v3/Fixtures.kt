package net.norrorel.cm_sdk_android_v3

import android.os.Looper
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
    val field = CMPManager::class.java.getDeclaredField("instanceRef")
    field.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    (field.get(null) as AtomicReference<CMPManager?>).set(null)
    return CMPManager.getInstance(RuntimeEnvironment.getApplication(), config, uiConfig, delegate)
}

/** Runs everything queued on the main looper, posted work and Main-dispatcher coroutines alike. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
