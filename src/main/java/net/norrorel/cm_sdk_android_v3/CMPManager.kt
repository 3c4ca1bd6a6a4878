package net.norrorel.cm_sdk_android_v3

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.WebView

import androidx.annotation.Keep
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.resume

import net.norrorel.cm_sdk_android_v3.CMPConsentModel.Companion.toUserConsentStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * **CMPManager** is the main entry point for managing consent using the Consent Management Platform (CMP).
 *
 * The CMPManager is implemented as a singleton and should be accessed via [getInstance].
 * It simplifies interaction with user consent by handling tasks such as:
 * - Displaying the consent layer.
 * - Managing user choices (purposes and vendors).
 * - Handling WebView and network configurations.
 * - Providing Google Consent Mode support.
 *
 * To ensure that lifecycle events (such as configuration changes) are handled correctly, call [setActivity]
 * and [setWebView] at the points where these objects become available. In an Activity this is often done in [onCreate];
 * in a Fragment, the WebView must be obtained via `requireView().findViewById(R.id.webView)`.
 *
 * Example usage in an Activity:
 * ```kotlin
 * class MainActivity : AppCompatActivity() {
 *     private lateinit var cmpManager: CMPManager
 *
 *     override fun onCreate(savedInstanceState: Bundle?) {
 *         super.onCreate(savedInstanceState)
 *         setContentView(R.layout.activity_main)
 *
 *         val urlConfig = UrlConfig(id = "SITE_ID", domain = "SITE_DOMAIN", language = "EN", appName = "MyApp")
 *         val uiConfig = ConsentLayerUIConfig()
 *
 *         cmpManager = CMPManager.getInstance(this, urlConfig, uiConfig, cmpDelegate)
 *
 *         cmpManager.setActivity(this)
 *         cmpManager.setWebView(findViewById(R.id.webView))
 *         cmpManager.onApplicationResume()
 *     }
 *
 *     override fun onPause() {
 *         super.onPause()
 *         cmpManager.onApplicationPause()
 *     }
 *
 *     override fun onResume() {
 *         super.onResume()
 *         cmpManager.onApplicationResume()
 *     }
 *
 *     override fun onDestroy() {
 *         super.onDestroy()
 *         // Do not clear the activity reference if the configuration is changing.
 *         if (!isChangingConfigurations) {
 *             cmpManager.onActivityDestroyed()
 *         }
 *     }
 * }
 * ```
 *
 * Example usage in a Fragment:
 * In a Fragment, the WebView is typically obtained via `requireView().findViewById(R.id.webView)`.
 *
 * ```kotlin
 * class MyFragment : Fragment() {
 *     private lateinit var cmpManager: CMPManager
 *
 *     override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
 *         super.onViewCreated(view, savedInstanceState)
 *
 *         val urlConfig = UrlConfig(id = "SITE_ID", domain = "SITE_DOMAIN", language = "EN", appName = "MyApp")
 *         cmpManager = CMPManager.getInstance(requireContext(), urlConfig, ConsentLayerUIConfig(), cmpDelegate)
 *
 *         // Typically the Fragment provides a View with a WebView.
 *         // Here we assume that view.findViewById(R.id.webView) is available in the layout.
 *         cmpManager.setWebView(view.findViewById(R.id.webView))
 *     }
 *
 *     override fun onPause() {
 *         super.onPause()
 *         cmpManager.onApplicationPause()
 *     }
 *
 *     override fun onResume() {
 *         super.onResume()
 *         cmpManager.onApplicationResume()
 *     }
 *
 *     override fun onDestroyView() {
 *         super.onDestroyView()
 *         cmpManager.onActivityDestroyed()
 *     }
 * }
 * ```
 *
 * @property context Application context to prevent memory leaks.
 * @property urlConfig Configuration for consent URL parameters.
 * @property webViewConfig Configuration for dialog presentation.
 * @property delegateRef Weak reference to avoid memory leaks.
 * @property activityContext Weak reference to the active activity.
 * @property consentLayerDialog The current dialog instance.
 */
@Keep
class CMPManager private constructor(
    private val context: Context,
    private val urlConfig: UrlConfig,
    private val webViewConfig: ConsentLayerUIConfig,
    delegate: CMPManagerDelegate,
    override var onClickLinkCallback: OnClickLinkCallback? = null
) : WebViewManagerDelegate, NetworkMonitorDelegate, DefaultLifecycleObserver {

    /**
     * Delegate used for receiving state changes and events.
     */
    private var delegateRef: WeakReference<CMPManagerDelegate> = WeakReference(delegate)

    /**
     * Only a weak reference is held, so once the delegate has been garbage-collected this getter
     * throws IllegalStateException instead of returning null, so every call through it throws in
     * that case. The WebViewManager and NetworkMonitor callbacks read delegateRef
     * directly, so they skip the call instead of throwing.
     */
    private var delegate: CMPManagerDelegate
        get() = delegateRef.get() ?: throw IllegalStateException("Delegate reference is null. Set delegate before using CMPManager.")
        set(value){
            delegateRef = WeakReference(value)
        }

    /**
     * The same Main-dispatcher scope is handed to webViewManager, so its work and the launch in
     * didReceiveOpenMessage share one scope. Nothing in this class cancels it.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Service responsible for managing user preferences related to consent.
     */
    private val userPreferences: CMPUserPreferencesService = CMPUserPreferencesServiceImpl(context)

    /**
     * Monitors network connectivity state changes for retry mechanisms.
     */
    private val networkMonitor = NetworkMonitor(context)

    /**
     * Manages the WebView and the loading of consent URLs.
     */
    private val webViewManager = WebViewManager(
        userPreferences, coroutineScope, networkMonitor
    )


    /**
     * Retry manager to handle retry logic.
     */
    private val retryManager = RetryManager(maxRetryCount = 3, baseDelay = 2000L, webViewManager)

    /**
     * Weak reference to the current activity for UI display and context.
     */
    private var activityContext: WeakReference<Activity>? = null

    /**
     * The current dialog that displays the consent layer.
     */
    private var consentLayerDialog: ConsentLayerDialog? = null

    /**
     * The WebView instance managed by this CMPManager used for loading and rendering the consent layer.
     * This WebView can be created and attached once an Activity context is provided via [setActivity] or
     * may be set externally using [setWebView].
     */
    private var webView: WebView? = null

    /**
     * The container responsible for holding and managing the lifecycle of the WebView.
     */
    private var webViewContainer: WebViewContainer? = null

    /**
     * Both delegates are registered before any WebView exists, so no callback is set up after work
     * has started. activityContext is still null here, so setupWebView returns at once.
     */
    init {
        networkMonitor.delegate = this
        webViewManager.delegate = this
        webViewManager.retryManager = retryManager
        networkMonitor.startMonitoring()
        setupWebView()
    }

    /**
     * Associates an [Activity] with the CMPManager.
     *
     * Call this method at the points where the Activity becomes available.
     *
     * In an Activity you can call it in [onCreate]. For example:
     * ```kotlin
     * override fun onCreate(savedInstanceState: Bundle?) {
     *     super.onCreate(savedInstanceState)
     *     setContentView(R.layout.activity_main)
     *     cmpManager.setActivity(this)
     * }
     * ```
     *
     * In a Fragment, a View or an Activity context isn't set directly. For Fragments, call
     * [setWebView] when you have obtained the WebView, and pass the host Activity if needed
     * (e.g. via `requireActivity()`).
     *
     * @param activity The [Activity] to associate with the CMPManager.
     */
    fun setActivity(activity: Activity) {
        // A new WeakReference replaces any earlier activity. The WebView is then rebuilt against
        // this activity.
        activityContext = WeakReference(activity)
        // An activity that is a LifecycleOwner reports onResume and onDestroy to this manager.
        (activity as? LifecycleOwner)?.lifecycle?.addObserver(this)
        setupWebView()
    }

    /**
     * Associates a given [WebView] with the CMPManager.
     *
     * This method is intended to be used with Fragments, where the WebView is obtained from a view hierarchy.
     * For example, call this method in [onViewCreated] like so:
     * ```kotlin
     * override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
     *     super.onViewCreated(view, savedInstanceState)
     *     cmpManager.setWebView(view.findViewById(R.id.webView))
     * }
     * ```
     *
     * In an Activity, however, the WebView should be obtained via [setupWebView] (using [setActivity]),
     * so it is generally not necessary to call this method in onCreate.
     *
     * @param webView The [WebView] to associate with the CMPManager.
     */
    fun setWebView(webView: WebView) {
        // When an activity is already set, setupWebView replaces this WebView with one created by
        // webViewManager. Without an activity the passed WebView is kept, but no container is
        // built for it.
        this.webView = webView
        setupWebView()
    }

    /**
     * Sets up the WebView.
     */
    private fun setupWebView() {
        // Returns with nothing changed when no activity was set or its referent has been
        // collected.
        val activity = activityContext?.get() ?: return
        webView = webViewManager.createWebView(WeakReference(activity))
        // A container exists only when createWebView returned a non-null WebView.
        webViewContainer = webView?.let { WebViewContainer(it) }
    }

    /**
     * Cleans up resources when the activity is destroyed.
     */
    private fun cleanUp() {
        // Clears the referent but keeps the WeakReference object itself. Checks on
        // activityContext?.get() see null afterwards, while activityContext?.let still runs.
        activityContext?.clear()
        dismissConsentLayer()
        // The webView field is left as it is; only the container is dropped.
        webViewContainer = null
    }

    /**
     * Loads the consent URL with a specific use case.
     *
     * @param useCase The use case for the request (enum).
     * @param additionalParams Additional parameters to include in the URL.
     * @param completion Completion handler that receives a Result.
     */
    private fun loadConsentURLWithUseCase(
        useCase: UseCase,
        additionalParams: Map<String, Any>? = null,
        completion: (Result<Boolean>) -> Unit
    ) {
        // The base parameters come first so that the additional parameters are applied on top of
        // them before the URL is built.
        val params = createUrlParams(useCase)

        additionalParams?.let { params.apply(it) }

        val urlString = CMPUrlBuilder.build(params)
        println("Debug: URL for $useCase - $urlString")
        // The Boolean passed to completion comes from webViewManager. The callers read it as
        // "consent is needed".
        webViewManager.loadConsentURL(urlString, useCase) { result ->
            completion(result)
        }
    }

    private fun showConsentLayer(){
        Log.d("CMPManager", "Showing consent layer")

        // activityContext is a WeakReference: a null wrapper and a referent that was collected or
        // cleared by cleanUp both take the error branch below.
        activityContext?.takeIf { it.get() != null }?.let { activity ->

            if (webView == null) {
                // A WebView is created here only if none exists yet. A creation failure is logged,
                // and the method returns without notifying the delegate.
                try {
                    webView = webViewManager.createWebView(activity)
                    webViewContainer = WebViewContainer(webView!!)
                } catch (e: Exception) {
                    Log.e("CMPManager", "Failed to create WebView", e)
                    return
                }
            }

            // An already visible dialog is reported as shown again without being recreated.
            if(consentLayerDialog?.isShowing() == true){
                delegate.didShowConsentLayer()
                return
            }

            Log.d("CMPManager", "Creating new consent layer dialog")
            // A dialog that exists but is not showing is dismissed before it is replaced, so only
            // one dialog is referenced at a time.
            consentLayerDialog?.dismiss()
            consentLayerDialog = ConsentLayerDialog(
                activity.get()!!,
                webViewConfig,
                webViewContainer!!,
                webViewManager
            )

            consentLayerDialog?.show()
            delegate.didShowConsentLayer()
        } ?: run {
            delegate.didReceiveError("No valid activity context available")
        }
    }

    /**
     * Dismisses the currently displayed dialog.
     */
    private fun dismissConsentLayer() {
        Log.d("CMPManager", "Dismissing consent layer")
        consentLayerDialog?.dismiss()
        consentLayerDialog = null
    }

    /**
     * Creates URL parameters for the given use case.
     *
     * @param useCase The use case configuration enum.
     * @return Configured URL parameters object.
     */
    private fun createUrlParams(useCase: UseCase): CMPUrlParams {
        // The stored consent is exported into the URL so the server sees the current state.
        // consent is null when nothing is stored.
        return CMPUrlParams(
            id = urlConfig.id,
            domain = urlConfig.domain,
            useCase = useCase,
            consent = getConsentModel()?.exportCMPInfo(),
            language = urlConfig.language,
            appName = urlConfig.appName,
            bundleID = context.packageName
        )
    }

    /**
     * Extracts a consent model from the stored user preferences.
     * @return The consent model representation if available.
     */
    private fun getConsentModel(): CMPConsentModel? {
        // Only the first component of the stored pair is used. Empty storage yields null and every
        // reader falls back to its default.
        val consentData = userPreferences.getConsentData().first
        return consentData?.let {
            CMPConsentModel.fromJson(it)
        }
    }

    /**
     * Retrieves the current user consent status.
     *
     * @return The current user consent status as [UserConsentStatus], or a default [UserConsentStatus] if no consent model exists.
     */
    fun getUserStatus(): UserConsentStatus {
        // Without stored consent, the status is CHOICE_DOESNT_EXIST with empty maps and empty
        // strings, never null.
        return getConsentModel()?.toUserConsentStatus()
            ?: UserConsentStatus(
                hasUserChoice = UserChoiceStatus.CHOICE_DOESNT_EXIST,
                vendors = emptyMap(),
                purposes = emptyMap(),
                tcf = "",  // Default empty string
                addtlConsent = "",
                regulation = ""
            )
    }

    /**
     * Retrieves the consent status for a specific purpose by its ID.
     *
     * @param id The ID of the purpose to check.
     * @return The purpose's consent status as [ConsentStatus], or [ConsentStatus.CHOICE_DOESNT_EXIST] if no consent model exists.
     */
    fun getStatusForPurpose(id: String): ConsentStatus {
        return getConsentModel()?.getStatusForPurpose(id) ?: ConsentStatus.CHOICE_DOESNT_EXIST
    }

    /**
     * Retrieves the consent status for a specific vendor by its ID.
     *
     * @param id The ID of the vendor to check.
     * @return The vendor's consent status as [ConsentStatus], or [ConsentStatus.CHOICE_DOESNT_EXIST] if no consent model exists.
     */
    fun getStatusForVendor(id: String): ConsentStatus {
        return getConsentModel()?.getStatusForVendor(id) ?: ConsentStatus.CHOICE_DOESNT_EXIST
    }

    /**
     * Exports the current consent data as a string.
     *
     * @return The exported consent data, or an empty string if no consent model exists.
     */
    fun exportCMPInfo(): String {
        return getConsentModel()?.exportCMPInfo() ?: ""
    }

    /**
     * Resets all consent management data stored in user preferences.
     */
    fun resetConsentManagementData() {
        userPreferences.resetConsentManagementData()
    }

    /**
     * Generates a map of Google Consent Mode v2 settings based on the current consent data.
     *
     * @return A map where keys are consent type strings and values are either `"granted"` or `"denied"`.
     */
    fun getGoogleConsentModeStatus(): Map<String, String> {
        Log.d("CMPManager", "Generating Google Consent Mode v2 settings")
        val consentModel = getConsentModel()
        val consentModeSettings = consentModel?.consentMode
        if (consentModel != null && consentModeSettings != null) {
            // Each key's enum name is lowercased; for example, a key named X_Y becomes "x_y". Any
            // status other than GRANTED maps to "denied".
            return consentModeSettings.map {
                it.key.name.lowercase() to
                    if (it.value == ConsentModeStatus.GRANTED) "granted" else "denied"
            }.toMap().also {
                Log.d("CMPManager", "Generated consent settings: $it")
            }
        } else {
            Log.w("CMPManager", "No consent settings found, defaulting all to denied")
            // Every ConsentType entry is listed as "denied". The granted path lists only the types
            // present in the stored consent mode, so the two maps can have different keys.
            return ConsentType.entries.associate { it.name.lowercase() to "denied" }
        }
    }

    /**
     * Checks with the server to determine if the consent layer should be displayed and opens it if needed.
     *
     * This method sends a request to the server to verify whether the user needs to provide consent.
     * If consent is required, the consent layer is automatically presented to the user.
     *
     * @param jumpToSettings Whether to navigate directly to the settings section of the consent layer.
     * @param completion Callback returning `Result<Unit>`:
     *                   - `Result.success` if the operation completes successfully.
     *                   - `Result.failure` with an [IllegalStateException] if the activity reference is missing,
     *                     or other exceptions if an error occurs.
     */
    fun checkAndOpen(jumpToSettings: Boolean = false, completion: (Result<Unit>) -> Unit) {
        // Only the activity is checked here. The WebView is created later, in showConsentLayer, if
        // it is still missing.
        if (activityContext?.get() == null) {
            completion(Result.failure(IllegalStateException("Activity reference is null. Call setActivity() before checking consent.")))
            return
        }
        // jumpToSettings is passed as a Boolean value in the parameter map.
        loadConsentURLWithUseCase(
            useCase = UseCase.VERIFY_CONSENT_ON_INITIALIZE,
            additionalParams = mapOf("jumpToSettings" to jumpToSettings)
        ) { result ->
            result.onSuccess { needsConsent ->
                if (needsConsent) {
                    showConsentLayer()
                }else{
                    // A server answer of "no consent needed" is reported as a close, even though
                    // no layer was shown.
                    delegate.didCloseConsentLayer()
                }
                // Success is reported after showConsentLayer returns, even if that call gave up
                // because the WebView could not be created.
                completion(Result.success(Unit))
            }
            // On failure, neither delegate callback fires; only completion receives the error.
            result.onFailure { error ->
                completion(Result.failure(error))
            }
        }
    }

    /**
     * Checks with the server to determine if the consent layer should be displayed and opens it if needed.
     *
     * This suspending wrapper around the callback version [checkAndOpen] simplifies usage in coroutines.
     *
     * @param jumpToSettings Whether to navigate directly to the settings section of the consent layer.
     * @return Result<Unit> indicating success or failure of the operation.
     */
    suspend fun checkAndOpen(jumpToSettings: Boolean = false): Result<Unit> =
        suspendCancellableCoroutine { continuation ->
            checkAndOpen(jumpToSettings) { result ->
                continuation.resume(result)
            }
        }

    /**
     * Asks the server whether the user needs to give consent, without opening the consent layer.
     *
     * @param completion Callback returning `Result<Boolean>`: `true` if consent is required.
     */
    fun isConsentRequired(completion: (Result<Boolean>) -> Unit) {
        loadConsentURLWithUseCase(UseCase.CHECK_CONSENT, completion = completion)
    }

    /**
     * Forces the consent layer to open, bypassing the regular consent check process.
     *
     * This is useful when you need to display the consent dialog regardless of previous consent state.
     *
     * @param jumpToSettings Whether to navigate directly to the settings section of the consent layer.
     * @param completion Callback that returns a `Result<Unit>` indicating success or failure of the operation.
     */
    fun forceOpen(jumpToSettings: Boolean = false, completion: (Result<Unit>) -> Unit) {
        Log.d("CMPManager", "Force opening consent layer")

        // Without an activity the completion gets an IllegalStateException, as in checkAndOpen.
        if (activityContext?.get() == null) {
            completion(Result.failure(IllegalStateException("Activity reference is null. Call setActivity() before opening the consent layer.")))
            return
        }
        // A fresh WebView is always created, and any earlier one is discarded.
        webView = activityContext?.let { webViewManager.createWebView(it) }
        webViewContainer = WebViewContainer(webView!!)

        // Load consent URL with OPEN_CONSENT UseCase
        loadConsentURLWithUseCase(
            useCase = UseCase.OPEN_CONSENT,
            additionalParams = mapOf("jumpToSettings" to jumpToSettings)
        ) { result ->
            result.onSuccess { needsConsent ->
                if (needsConsent) {
                    showConsentLayer()
                }else{
                    delegate.didCloseConsentLayer()
                }
                completion(Result.success(Unit))
            }
            result.onFailure { error ->
                completion(Result.failure(error))
            }
        }
    }

    /**
     * Imports consent data from a CMP-compatible string and processes it with the server.
     *
     * Use this method to import previously exported consent data into the current session.
     *
     * @param cmpString The CMP-compatible string containing consent data.
     * @param completion Callback that returns a `Result<Unit>` indicating success or failure of the operation.
     */
    fun importCMPInfo(cmpString: String, completion: (Result<Unit>) -> Unit) {
        // Only success or failure reaches the caller; the Boolean from the load is dropped.
        loadConsentURLWithUseCase(
            useCase = UseCase.IMPORT_CONSENT,
            additionalParams = mapOf("consent" to cmpString)
        ) { result ->
            completion(result.map { Unit })
        }
    }

    /**
     * Accepts specific vendors in the consent management platform.
     *
     * @param vendors A list of vendor identifiers to be accepted.
     * @param completion Callback that returns a `Result<Unit>` indicating success or failure.
     */
    fun acceptVendors(vendors: List<String>, completion: (Result<Unit>) -> Unit) {
        loadConsentURLWithUseCase(
            useCase = UseCase.ENABLE_CONSENT_VENDORS,
            additionalParams = mapOf("addVendors" to vendors)
        ) { result ->
            completion(result.map { Unit })
        }
    }

    /**
     * Rejects specific vendors in the consent management platform.
     *
     * @param vendors A list of vendor identifiers to be rejected.
     * @param completion Callback that returns a `Result<Unit>` indicating success or failure.
     */
    fun rejectVendors(vendors: List<String>, completion: (Result<Unit>) -> Unit) {
        // Rejection sends the same "addVendors" key as acceptVendors. Only the use case tells the
        // two apart.
        loadConsentURLWithUseCase(
            useCase = UseCase.DISABLE_CONSENT_VENDORS,
            additionalParams = mapOf("addVendors" to vendors)
        ) { result ->
            completion(result.map { Unit })
        }
    }

    /**
     * Accepts specific purposes in the consent management platform.
     *
     * @param purposes A list of purpose identifiers to be accepted.
     * @param updatePurpose A Boolean indicating whether purpose updates should be applied.
     * @param completion Callback that returns a `Result<Unit>` indicating success or failure.
     */
    fun acceptPurposes(purposes: List<String>, updatePurpose: Boolean, completion: (Result<Unit>) -> Unit) {
        // The updatePurpose flag is sent under the key "updateVendors", the same key
        // rejectPurposes uses.
        loadConsentURLWithUseCase(
            useCase = UseCase.ENABLE_CONSENT_PURPOSES,
            additionalParams = mapOf("addPurposes" to purposes, "updateVendors" to updatePurpose)
        ) { result ->
            completion(result.map { Unit })
        }
    }

    /**
     * Rejects specific purposes in the consent management platform.
     *
     * @param purposes A list of purpose identifiers to be rejected.
     * @param updateVendor A Boolean indicating whether vendor updates should be applied.
     * @param completion Callback that returns a `Result<Unit>` indicating success or failure.
     */
    fun rejectPurposes(purposes: List<String>, updateVendor: Boolean, completion: (Result<Unit>) -> Unit) {
        loadConsentURLWithUseCase(
            useCase = UseCase.DISABLE_CONSENT_PURPOSES,
            additionalParams = mapOf("addPurposes" to purposes, "updateVendors" to updateVendor)
        ) { result ->
            completion(result.map { Unit })
        }
    }

    /**
     * Rejects all active consent in the platform.
     *
     * @param completion Callback returning `Result<Unit>` indicating success or failure.
     */
    fun rejectAll(completion: (Result<Unit>) -> Unit) {
        loadConsentURLWithUseCase(
            useCase = UseCase.REJECT_ALL_CONSENT,
            additionalParams = mapOf("rejectAll" to true)
        ) { result ->
            completion(result.map { Unit })
        }
    }

    /**
     * Accepts all purposes and vendors in the consent management platform.
     *
     * @param completion A callback function that provides a `Result<Unit>` indicating success or failure.
     */
    fun acceptAll(completion: (Result<Unit>) -> Unit) {
        loadConsentURLWithUseCase(
            useCase = UseCase.ACCEPT_ALL_CONSENT,
            additionalParams = mapOf("acceptAll" to true)
        ) { result ->
            completion(result.map { Unit })
        }
    }

    /**
     * Should be called when the application is paused (e.g. in Activity.onPause).
     * Cancels any ongoing WebView operations.
     */
    fun onApplicationPause() {
        // Pending WebView work is cancelled here. onApplicationResume does not restart it.
        webViewManager.cancelOperations()
        Log.d("CMPManager", "Application paused")
    }

    /**
     * Should be called when the application is resumed (e.g. in Activity.onResume).
     */
    fun onApplicationResume() {
        Log.d("CMPManager", "Application resumed")
    }

    override fun didReceiveConsentMessage(consent: String, jsonObject: Map<String, Any?>){
        Log.d("CMPManager", "Consent message received")
        // delegateRef is read directly, so a collected delegate is skipped instead of throwing.
        // The layer is dismissed after the consent has been forwarded.
        delegateRef.get()?.didReceiveConsent(consent, jsonObject.mapValues { it.value ?: "" })
        dismissConsentLayer()
    }

    override fun didReceiveOpenMessage(){
        Log.d("CMPManager", "Open message received")
        // The launch is queued on the Main dispatcher, so the didShowConsentLayer call below runs
        // before showConsentLayer does. showConsentLayer reports didShowConsentLayer again itself.
        coroutineScope.launch(Dispatchers.Main) {
            showConsentLayer()
        }
        delegateRef.get()?.didShowConsentLayer()
    }

    override fun didReceiveError(error: String) {
        Log.e("CMPManager", "Error received: $error")
        delegateRef.get()?.didReceiveError(error)
    }

    override fun networkStatusDidChange(isConnected: Boolean) {
        if (isConnected) {
            // The retry is triggered with an empty completion, so its outcome is not observed
            // here.
            retryManager.retry {  }
        }
    }

    /**
     * cleanUp runs only when the owner's state is below RESUMED.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        Log.d("CMPManager", "Activity is being destroyed")
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            Log.d("CMPManager", "Configuration is changing, not cleaning up")
            return
        }
        cleanUp()
    }

    override fun onResume(owner: LifecycleOwner) {
        Log.d("CMPManager", "Activity resumed")
        // A WebView is rebuilt only if webViewManager reports its WebView as destroyed. Only the
        // container is replaced; the webView field keeps its previous value.
        activityContext?.let {
            if (webViewManager.isWebViewDestroyed()) {
                webViewContainer = webViewManager.createWebView(it)?.let {
                    WebViewContainer(it)
                }
            }
        }
    }

    /**
     * Should be called when the associated Activity is being destroyed.
     *
     * This ensures that all Activity-specific resources (e.g. Activity references,
     * the consent dialog, and the WebView reference) are cleaned up to prevent leaks.
     *
     * **Important:** If using this is acceptable because on Activity recreation,
     *  the Activity is recreated anyway. However, during an orientation change this method would
     *  inadvertently destroy the WebView. In a Fragment scenario, you should call [onActivityDestroyed]
     *  when the Fragment is actually destroyed (such as in [Fragment.onDestroyView]).
     *
     * Note: This method only clears Activity-specific references but keeps the Application context
     * intact, allowing the CMPManager to be reused with a new Activity if needed.
     */
    fun onActivityDestroyed() {
        // Unlike cleanUp, this nulls the reference itself. checkAndOpen then fails with
        // IllegalStateException until setActivity is called again.
        activityContext = null
        dismissConsentLayer()
        webView = null
        webViewContainer = null
    }

    companion object {
        /**
         * Holds the single instance for the process. Once it is set, this class never clears it.
         */
        private val instanceRef = AtomicReference<CMPManager?>(null)

        /**
         * Retrieves the singleton instance of the CMPManager.
         * The application context of the given context is used to prevent memory leaks.
         *
         * @param context Context from which the application context is taken.
         * @param urlConfig Configuration for consent URLs.
         * @param webViewConfig Configuration for dialog presentation.
         * @param delegate Callback for events and state changes.
         * @return The CMPManager singleton.
         */
        fun getInstance(
            context: Context,
            urlConfig: UrlConfig,
            webViewConfig: ConsentLayerUIConfig = ConsentLayerUIConfig(),
            delegate: CMPManagerDelegate
        ): CMPManager {
            // Fast path: return existing instance if available
            instanceRef.get()?.let {
                    // On the fast path, only the delegate is replaced. The urlConfig and
                    // webViewConfig of later calls are ignored, and the first instance's
                    // configuration stays in force.
                    existingInstance ->
                existingInstance.delegate  = delegate
                return existingInstance
            }

            // Synchronize only when creating the instance
            synchronized(this) {
                // The check is repeated under the lock, so two threads racing past the fast path
                // cannot both construct an instance.
                return instanceRef.get()?.apply { this.delegate = delegate } ?: run {
                    // Only the application context is stored, so the singleton never holds an
                    // Activity through this field.
                    val applicationContext = context.applicationContext
                    val newInstance = CMPManager(applicationContext, urlConfig, webViewConfig, delegate)
                    instanceRef.set(newInstance)
                    newInstance
                }
            }
        }
    }

    /**
     * Deprecated: use [checkAndOpen] (or its suspending variant) instead.
     *
     * Determines if user consent is required.
     *
     * @param completion Callback that provides a Boolean (true if consent is required).
     */
    @Deprecated(
        message = "Use checkAndOpen() instead. This method will be removed in the next version.",
        replaceWith = ReplaceWith(
            expression = "checkAndOpen()"
        )
    )
    fun checkIfConsentIsRequired(completion: (Boolean) -> Unit) {
        // The dry check reports the server's Boolean as is.
        loadConsentURLWithUseCase(UseCase.PERFORM_DRY_CHECK_CONSENT) { result ->
            result.onSuccess { needsConsent ->
                completion(needsConsent)
            }

            // Any failure is reported as true, so callers treat an error as "consent required".
            result.onFailure { _ ->
                // Default to true (consent required) in case of errors
                completion(true)
            }
        }
    }

    /**
     * Deprecated: use [getUserStatus] instead.
     *
     * Checks if the user has made a choice regarding consent.
     *
     * @return `true` if a choice exists, otherwise `false`.
     */
    @Deprecated(
        message = "Use getUserStatus() instead. This method will be removed in the next version.",
        replaceWith = ReplaceWith(
            expression = "getUserStatus()"
        )
    )
    fun hasUserChoice(): Boolean {
        // No stored consent counts as no choice.
        return getConsentModel()?.hasUserChoice() ?: false
    }

    /**
     * Deprecated: use [getStatusForPurpose] instead.
     *
     * Checks if consent is given for a specific purpose.
     *
     * @param id The ID of the purpose to check.
     * @return `true` if consent is given, otherwise `false`.
     */
    @Deprecated(
        message = "Use getStatusForPurpose() instead. This method will be removed in the next version.",
        replaceWith = ReplaceWith(
            expression = "getStatusForPurpose(id: String)"
        )
    )
    fun hasPurposeConsent(id: String): Boolean {
        // No stored consent counts as no consent for the purpose.
        return getConsentModel()?.hasPurposeConsent(id) ?: false
    }

    /**
     * Deprecated: use [getStatusForVendor] instead.
     *
     * Checks if consent is given for a specific vendor.
     *
     * @param id The ID of the vendor to check.
     * @return `true` if consent is given, otherwise `false`.
     */
    @Deprecated(
        message = "Use getStatusForVendor() instead. This method will be removed in the next version.",
        replaceWith = ReplaceWith(
            expression = "getStatusForVendor(id: String)"
        )
    )
    fun hasVendorConsent(id: String): Boolean {
        // No stored consent counts as no consent for the vendor.
        return getConsentModel()?.hasVendorConsent(id) ?: false
    }

    /**
     * Deprecated: use [getUserStatus] instead.
     *
     * Retrieves the IDs of all available consent purposes.
     *
     * @return A list of purpose IDs.
     */
    @Deprecated(
        message = "Use getUserStatus() instead. This method will be removed in the next version.",
        replaceWith = ReplaceWith(
            expression = "getUserStatus()"
        )
    )
    fun getAllPurposesIDs(): List<String> {
        // No stored consent yields an empty list, never null.
        return getConsentModel()?.getAllPurposesIDs() ?: emptyList()
    }

    /**
     * Deprecated: use [getUserStatus] instead.
     *
     * Retrieves the IDs of all enabled consent purposes.
     *
     * @return A list of enabled purpose IDs.
     */
    @Deprecated(
        message = "Use getUserStatus() instead. This method will be removed in the next version.",
        replaceWith = ReplaceWith(
            expression = "getUserStatus()"
        )
    )
    fun getEnabledPurposesIDs(): List<String> {
        return getConsentModel()?.getEnabledPurposesIDs() ?: emptyList()
    }

    /**
     * Deprecated: use [getUserStatus] instead.
     *
     * Retrieves the IDs of all disabled consent purposes.
     *
     * @return A list of disabled purpose IDs.
     */
    @Deprecated(
        message = "Use getUserStatus() instead. This method will be removed in the next version.",
        replaceWith = ReplaceWith(
            expression = "getUserStatus()"
        )
    )
    fun getDisabledPurposesIDs(): List<String> {
        return getConsentModel()?.getDisabledPurposesIDs() ?: emptyList()
    }

    /**
     * Deprecated: use [getUserStatus] instead.
     *
     * Retrieves the IDs of all available vendors.
     *
     * @return A list of vendor IDs.
     */
    @Deprecated(
        message = "Use getUserStatus() instead. This method will be removed in the next version.",
        replaceWith = ReplaceWith(
            expression = "getUserStatus()"
        )
    )
    fun getAllVendorsIDs(): List<String> {
        return getConsentModel()?.getAllVendorsIDs() ?: emptyList()
    }

    /**
     * Deprecated: use [getUserStatus] instead.
     *
     * Retrieves the IDs of all enabled vendors.
     *
     * @return A list of enabled vendor IDs.
     */
    @Deprecated(
        message = "Use getUserStatus() instead. This method will be removed in the next version.",
        replaceWith = ReplaceWith(
            expression = "getUserStatus()"
        )
    )
    fun getEnabledVendorsIDs(): List<String> {
        return getConsentModel()?.getEnabledVendorsIDs() ?: emptyList()
    }

    /**
     * Deprecated: use [getUserStatus] instead.
     *
     * Retrieves the IDs of all disabled vendors.
     *
     * @return A list of disabled vendor IDs.
     */
    @Deprecated(
        message = "Use getUserStatus() instead. This method will be removed in the next version.",
        replaceWith = ReplaceWith(
            expression = "getUserStatus()"
        )
    )
    fun getDisabledVendorsIDs(): List<String> {
        return getConsentModel()?.getDisabledVendorsIDs() ?: emptyList()
    }

    /**
     * Deprecated: use [forceOpen] instead.
     *
     * Forces the consent layer to open.
     *
     * @param completion Callback with success/failure result.
     */
    @Deprecated(
        message = "Use forceOpen() instead. This method will be removed in the next version.",
        replaceWith = ReplaceWith(
            expression = "forceOpen()"
        )
    )
    fun openConsentLayer(completion: (Result<Unit>) -> Unit) {
        Log.d("CMPManager", "Force opening consent layer")

        // This has the same precondition as forceOpen: without an activity the completion gets an
        // IllegalStateException before anything is loaded.
        if (activityContext?.get() == null) {
            completion(Result.failure(IllegalStateException("Activity reference is null. Call setActivity() before opening the consent layer.")))
            return
        }
        webView = activityContext?.let { webViewManager.createWebView(it) }
        webViewContainer = WebViewContainer(webView!!)

        // Load consent URL with OPEN_CONSENT UseCase
        loadConsentURLWithUseCase(UseCase.OPEN_CONSENT) { result ->
            result.onSuccess {
                // If successful, show the consent layer
                showConsentLayer()
                // The layer opens on any success, whatever Boolean came back. This call adds a
                // second didShowConsentLayer to the one made inside showConsentLayer.
                delegate.didShowConsentLayer()
                completion(Result.success(Unit))
            }
            result.onFailure { error ->
                Log.e("CMPManager", "Error in forceOpenConsentLayer: ${error.message}")
                completion(Result.failure(error))
            }
        }
    }

    /**
     * Deprecated: use [checkAndOpen] instead.
     *
     * Checks if the consent layer is required and, if so, opens it.
     *
     * @param completion Callback with no return value (`Unit`) and possible error handling.
     */
    @Deprecated(
        message = "Use checkAndOpen() instead",
        replaceWith = ReplaceWith(
            expression = "checkAndOpen(false, completion)"
        )
    )
    fun checkWithServerAndOpenIfNecessary(completion: (Result<Unit>) -> Unit) {
        // This behaves like checkAndOpen with jumpToSettings false, except that no jumpToSettings
        // parameter is sent.
        if (activityContext?.get() == null) {
            completion(Result.failure(IllegalStateException("Activity reference is null. Call setActivity() before checking consent.")))
            return
        }
        loadConsentURLWithUseCase(UseCase.VERIFY_CONSENT_ON_INITIALIZE) { result ->
            result.onSuccess { needsConsent ->
                if (needsConsent) {
                    showConsentLayer()
                }else{
                    // As in checkAndOpen, "no consent needed" is reported as a close.
                    delegate.didCloseConsentLayer()
                }
                completion(Result.success(Unit))
            }

            result.onFailure { error ->
                completion(Result.failure(error))
            }
        }
    }
}
