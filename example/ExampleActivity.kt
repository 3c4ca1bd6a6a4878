// The library's example: an app's Activity that uses CMPManager as its KDoc shows. ExampleRun
// starts it under Robolectric, where stubs/server plays the consent server's page.
package example

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import net.norrorel.cm_sdk_android_v3.CMPManager
import net.norrorel.cm_sdk_android_v3.CMPManagerDelegate
import net.norrorel.cm_sdk_android_v3.ConsentLayerUIConfig
import net.norrorel.cm_sdk_android_v3.UrlConfig

class ExampleActivity : Activity() {
    lateinit var cmpManager: CMPManager

    // The manager holds its delegate weakly, so the activity keeps it.
    private val cmpDelegate = object : CMPManagerDelegate {
        override fun didReceiveConsent(consent: String, jsonObject: Map<String, Any>) =
            println("delegate: didReceiveConsent($consent, purposeConsents=${jsonObject["purposeConsents"]})")
        override fun didShowConsentLayer() = println("delegate: didShowConsentLayer")
        override fun didCloseConsentLayer() = println("delegate: didCloseConsentLayer")
        override fun didReceiveError(error: String) = println("delegate: didReceiveError($error)")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val urlConfig = UrlConfig(id = "c0de1d", domain = "delivery.consent.test", language = "EN", appName = "Example App")
        val uiConfig = ConsentLayerUIConfig(position = ConsentLayerUIConfig.Position.HALF_SCREEN_BOTTOM, cornerRadius = 12f)

        cmpManager = CMPManager.getInstance(this, urlConfig, uiConfig, cmpDelegate)

        cmpManager.setActivity(this)
        cmpManager.setWebView(WebView(this))
        cmpManager.onApplicationResume()

        cmpManager.checkAndOpen(false) { result -> println("checkAndOpen: $result") }
    }

    override fun onPause() {
        super.onPause()
        cmpManager.onApplicationPause()
    }

    override fun onResume() {
        super.onResume()
        cmpManager.onApplicationResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Do not clear the activity reference if the configuration is changing.
        if (!isChangingConfigurations) {
            cmpManager.onActivityDestroyed()
        }
    }
}
