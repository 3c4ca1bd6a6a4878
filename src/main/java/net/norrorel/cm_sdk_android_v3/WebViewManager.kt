/*
 * Hosts a consent web page in a WebView, injects a script after every finished load, and turns
 * messages that the page posts through the "AndroidSDK" bridge into saved consent data, delegate
 * callbacks and one pending completion. createWebView must run first, since loadConsentURL uses a
 * safe call on webView and loads nothing without a view. loadConsentURL then records the use case
 * and completion and starts the load. onPageFinished triggers injectJavaScript, which uses
 * retryManager to repeat the injection until the script yields "null". postMessage moves each
 * message onto Main, where the handlers read currentUseCase and take and clear completionHandler.
 */
package net.norrorel.cm_sdk_android_v3

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * The coroutineScope default sits before the required networkMonitor, so a caller that omits the
 * scope must pass networkMonitor by name.
 */
@Keep
class WebViewManager(
    private val userPreferences: CMPUserPreferencesService,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main),
    private val networkMonitor: NetworkMonitor
) {

    /**
     * Receives errors, consent and open events, and link clicks. When it is null those events are
     * dropped, but completions still run.
     */
    var delegate: WebViewManagerDelegate? = null

    private var webView: WebView? = null
    /**
     * Set by loadConsentURL. It decides whether an open or consent message completes with true or
     * false and whether consent is saved. It is cleared by executeCompletion and cancelOperations,
     * but not by handleConsentReceived.
     */
    private var currentUseCase: UseCase? = null
    private var completionHandler: ((Result<Boolean>) -> Unit)? = null
    /**
     * Set from outside the class. When it is null, a failed injection is logged and not repeated.
     */
    internal var retryManager: RetryManager? = null
    /**
     * Shared by parsing and re-encoding, so extra keys in a page message do not make parsing fail.
     */
    private val json by lazy { Json { ignoreUnknownKeys = true } }
    private var currentUrl: String? = null

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d("CMPWebViewManager", "Page started loading: $url")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d("CMPWebViewManager", "Page finished loading: $url")
                // This runs after every finished load, including reloads started by performRetry,
                // so the bridge script is injected again each time.
                injectJavaScript()
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) {
                    return false
                }
                return try {
                    delegate?.onClickLinkCallback?.onClickLink(url) ?: false
                } catch (e: Exception) {
                    delegate?.didReceiveError("Error handling URL: ${e.message}")
                    false
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only the delegate hears about this; the pending completion stays stored until a
                // message, cancelOperations or executeCompletion takes it.
                val errorMessage = "Error loading page: ${error?.description}"
                Log.e("WebViewManager", errorMessage)
                delegate?.didReceiveError(errorMessage)
            }
        }
    }

    /**
     * Returns the existing view only while it is attached to a window. A view that exists but is
     * detached is replaced by a new one. Returns null when the activity has already been
     * collected.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun createWebView(activityRef: WeakReference<Activity>): WebView? {
        Log.d("CMPWebViewManager", "Creating WebView")
        val activity = activityRef.get()
        if (activity == null) {
            Log.e("CMPWebViewManager", "Activity reference is null, cannot create WebView")
            return null
        }

        if (webView?.isAttachedToWindow == true) {
            return webView
        }

        webView = WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            addJavascriptInterface(JavaScriptInterface(), "AndroidSDK")
            webViewClient = createWebViewClient()
        }
        return webView
    }

    /**
     * A completion already stored is overwritten without being called, so its caller never hears a
     * result. If loadUrl throws, the new completion is called directly while still stored.
     */
    fun loadConsentURL(url: String, useCase: UseCase, completion: (Result<Boolean>) -> Unit) {
        try {
            Log.d("CMPWebViewManager", "Loading URL: $url")
            currentUrl = url
            currentUseCase = useCase
            completionHandler = completion
            webView?.loadUrl(url)
        } catch (e: Exception) {
            Log.e("CMPWebViewManager", "Error loading consent URL", e)
            delegate?.didReceiveError("Failed to load URL: ${e.message}")
            completion(Result.failure(e))
        }
    }

    inner class JavaScriptInterface {
        @JavascriptInterface
        fun postMessage(type: String, message: String) {
            Log.d("CMPWebViewManager", "Received message: type=$type, message=$message")
            coroutineScope.launch(Dispatchers.Main) {
                when (type) {
                    "consent" -> handleConsentMessage(message)
                    "open" -> handleOpenMessage()
                    "error" -> handleFailure(Exception(message))
                }
            }
        }
    }

    // Routes the CMP page callbacks and script errors to the AndroidSDK bridge.
    private fun injectJavaScript() {
        Log.d("CMPWebViewManager", "Injecting JavaScript")
        webView?.evaluateJavascript(CMPConstants.JavaScript.JAVASCRIPT_TO_EXECUTE) { result ->
            Log.d("CMPWebViewManager", "JavaScript injection result: $result")
            // evaluateJavascript hands back the script's value as JSON text. A script that returns
            // nothing gives "null", which counts as success; any other value causes a retry.
            if (result == "null") {
                Log.d("CMPWebViewManager", "JavaScript injected successfully.")
                retryManager?.reset()
            } else {
                Log.d("CMPWebViewManager", "Error injecting JavaScript: $result")
                retryManager?.retry { injectJavaScript() }
            }
        }
    }

    /**
     * Even when it is called from Main, both this launch and the one inside executeCompletion are
     * queued. The delegate hears the error one dispatch before the completion runs.
     */
    internal fun handleFailure(error: Exception) {
        coroutineScope.launch(Dispatchers.Main) {
            delegate?.didReceiveError(error.message ?: "Unknown error occurred")
            executeCompletion(Result.failure(error))
        }
    }

    /**
     * Stores the re-encoded JSON together with the raw consent string, then completes with false.
     * If saving or the delegate throws, only an error is reported and the completion stays
     * pending.
     */
    private fun handleConsentReceived(consent: String, jsonObject: JsonObject) {
        try {
            val consentJson = json.encodeToString(jsonObject)

            userPreferences.saveConsentData(consentJson, consent)
            delegate?.didReceiveConsentMessage(consent, jsonObject.toMap())
            // Cleared before it runs, so a later message of the same operation can't call it again.
            val completion = completionHandler
            completionHandler = null
            completion?.invoke(Result.success(false))
        } catch (e: Exception) {
            delegate?.didReceiveError("Error handling consent: ${e.message}")
        }
    }

    /**
     * The completion fires at most once and is cleared before it runs, so later results are
     * dropped and a call that the completion starts keeps its own. It runs asynchronously on Main.
     */
    internal fun executeCompletion(result: Result<Boolean>) {
        coroutineScope.launch(Dispatchers.Main) {
            val completion = completionHandler
            completionHandler = null
            currentUseCase = null
            completion?.invoke(result)
        }
    }

    fun cancelOperations() {
        try {
            webView?.stopLoading()
            // Unlike executeCompletion, this invokes the pending completion synchronously on the
            // caller's thread; it is cleared first, as there.
            val completion = completionHandler
            completionHandler = null
            currentUseCase = null
            completion?.invoke(Result.failure(Exception("Operation cancelled")))
            // This runs after the completion, so a retry scheduled by injection is reset even if
            // the completion started a new load.
            retryManager?.reset()
        } catch (e: Exception) {
            Log.e("CMPWebViewManager", "Error cancelling operations", e)
        }
    }

    /**
     * The view is captured before the launch. The reload fires onPageFinished and a fresh
     * injection. The result only says whether a view existed, not whether the page loaded. The
     * pending completion and use case are left untouched.
     */
    fun performRetry(completion: (Boolean) -> Unit) {
        try {
            val currentWebView = webView
            coroutineScope.launch(Dispatchers.Main) {
                currentWebView?.reload()
                completion(currentWebView != null)
            }
        } catch (e: Exception) {
            Log.e("CMPWebViewManager", "Retry failed", e)
            completion(false)
        }
    }

    /**
     * Nothing in this class sets webView back to null, so this is true only until createWebView
     * first builds a view.
     */
    fun isWebViewDestroyed(): Boolean {
        return webView == null

    }

    internal fun handleOpenMessage() {
        try {
            Log.d("CMPWebViewManager", "Received open message")
            // Example: under CHECK_CONSENT, an "open" message completes with true and the delegate
            // is not told. Under any other use case, the completion gets false and the delegate is
            // asked to show the page.
            when (currentUseCase) {
                UseCase.CHECK_CONSENT,
                UseCase.PERFORM_DRY_CHECK_CONSENT -> executeCompletion(Result.success(true))
                else -> {
                    executeCompletion(Result.success(false))
                    delegate?.didReceiveOpenMessage()
                }
            }
        } catch (e: Throwable) {
            Log.e("WebViewManager", "Consent message processing failed", e)
            delegate?.didReceiveError("Consent processing error: ${e.message}")
        }
    }

    internal fun handleConsentMessage(message: String) {
        try {
            Log.d("CMPWebViewManager", "Received consent message")
            // A message that is not a JSON object throws here and is reported through the catch
            // below.
            val jsonObject = json.parseToJsonElement(message).jsonObject
            // The content of the string, without the quotes of its JSON form. A missing key
            // throws, and the catch below reports it without calling the completion.
            val consent = jsonObject["cmpString"]?.jsonPrimitive?.content
                ?: throw IllegalArgumentException("Invalid consent format")

            // Example: {"cmpString":"abc"} under PERFORM_DRY_CHECK_CONSENT completes with false
            // and saves nothing. Under any other use case, "abc" is saved and passed to the
            // delegate.
            when (currentUseCase) {
                UseCase.PERFORM_DRY_CHECK_CONSENT -> executeCompletion(Result.success(false))
                else -> handleConsentReceived(consent, jsonObject)
            }
        } catch (e: Throwable) {
            Log.e("WebViewManager", "Consent message processing failed", e)
            delegate?.didReceiveError("Consent processing error: ${e.message}")
        }
    }

    /**
     * The checks run in order: a quoted 42 stays the String "42", while 42 becomes an Int and true
     * becomes a Boolean. 1.5 fails the Int and Boolean checks and becomes the Double 1.5.
     * 3000000000 has no Long step, so it becomes the Double 3.0E9.
     */
    private fun JsonElement.toAny(): Any = when (this) {
        is JsonObject -> this.toMap()
        is JsonArray -> this.map { it.toAny() }
        is JsonPrimitive -> when {
            isString -> content
            intOrNull != null -> int
            booleanOrNull != null -> boolean
            doubleOrNull != null -> double
            else -> content
        }
        is JsonNull -> ""
    }

    private fun convertJsonObjectToMap(jsonObject: JsonObject): Map<String, Any?> = buildMap {
        jsonObject.forEach { (key, element) ->
            put(key, when (element) {
                is JsonPrimitive -> convertPrimitive(element)
                is JsonObject -> convertJsonObjectToMap(element)
                is JsonArray -> element.map { convertElement(it) }
                is JsonNull -> null
            } ?: JsonNull)
        }
    }

    private fun convertPrimitive(primitive: JsonPrimitive): Any? = when {
        primitive.isString -> primitive.content
        primitive.intOrNull != null -> primitive.int
        primitive.longOrNull != null -> primitive.long
        primitive.doubleOrNull != null -> primitive.double
        primitive.booleanOrNull != null -> primitive.boolean
        else -> primitive.content
    }

    private fun convertElement(element: JsonElement): Any? = when (element) {
        is JsonPrimitive -> convertPrimitive(element)
        is JsonObject -> convertJsonObjectToMap(element)
        is JsonArray -> element.map { convertElement(it) }
        is JsonNull -> null
    }

    /**
     * Builds the map handed to the delegate. Nested objects and arrays are converted through toAny
     * recursively.
     */
    private fun JsonObject.toMap(): Map<String, Any?> =
        entries.associate { it.key to it.value.toAny() }
}
