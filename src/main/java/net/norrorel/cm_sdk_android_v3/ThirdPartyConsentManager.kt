package net.norrorel.cm_sdk_android_v3

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import java.lang.reflect.InvocationTargetException

/**
 * This class - although added to the consentmanager SDK - is completely independent of the consentmanager SDK.
 *
 * It provides functions to set consent settings for AppsFlyer, Adjust, and Branch SDKs,
 * requiring the respective SDKs to be present in the host app.
 * To prevent linking errors when their SDKs are not present in the host app, classes are dynamically
 * loaded at runtime using reflection, and existence checks are performed at runtime before usage.
 *
 * Supported SDKs:
 * - AppsFlyer
 * - Adjust
 * - Branch
 */
@Keep
class ThirdPartyConsentManager {
    companion object {

        private const val TAG = "ThirdPartyConsentManager"

        /**
         * Check if AppsFlyer SDK is present in the host app
         */
        fun appHasAppsFlyerSdk(): Boolean {
            return try {
                // The single-argument forName initializes the class, running its static
                // initializers.
                Class.forName("com.appsflyer.AppsFlyerLib")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
        }

        /**
         * Set AppsFlyer consent based on consentmanager consent settings.
         *
         * AppsFlyer consent mapping:
         * - Only ad_storage and ad_personalization are used.
         * - forGDPRUser is called with the granted state of ad_storage and ad_personalization.
         *
         * @param context Application context
         * @param consentSettings Map containing consentmanager consent settings:
         *                        ad_storage, analytics_storage, ad_user_data, ad_personalization
         * @return true if consent was successfully set
         */
        fun setAppsFlyerConsent(
            context: Context,
            consentSettings: Map<String, String>
        ): Boolean {
            // This check also covers direct calls made outside setAllThirdPartyConsent. A false
            // result here means the SDK is absent, not that a call failed.
            if (!appHasAppsFlyerSdk()) {
                return false // AppsFlyer not present, nothing to do
            }

            try {
                // Get AppsFlyerLib class
                val appsFlyerLibClass = Class.forName("com.appsflyer.AppsFlyerLib")

                // Get instance
                val getInstanceMethod = appsFlyerLibClass.getDeclaredMethod("getInstance")
                val appsFlyerInstance = getInstanceMethod.invoke(null) // Static method

                // Check if SDK is initialized before attempting to set consent-data
                try {
                    val isInitMethod = appsFlyerLibClass.getDeclaredMethod("isInit")
                    // as? yields null for a non-Boolean result, which is neither logged nor
                    // treated as uninitialized.
                    val isInitialized = isInitMethod.invoke(appsFlyerInstance) as? Boolean
                    if (isInitialized == false) {
                        Log.w(TAG, "AppsFlyer SDK is present but not initialized by the app yet")
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Could not check AppsFlyer initialization status, proceeding anyway")
                }

                // Get AppsFlyerConsent class
                val appsFlyerConsentClass = Class.forName("com.appsflyer.AppsFlyerConsent")

                // A missing key, or any value other than lower-case "granted", counts as denied.
                val adStorageConsent = consentSettings["ad_storage"] == "granted"
                val adPersonalizationConsent = consentSettings["ad_personalization"] == "granted"

                // Determine GDPR consent based on ad_storage and ad_personalization
                val hasConsent = (adStorageConsent || adPersonalizationConsent)

                val consentData = if (hasConsent) {
                    val forGDPRUserMethod = appsFlyerConsentClass.getDeclaredMethod(
                        "forGDPRUser",
                        java.lang.Boolean.TYPE,
                        java.lang.Boolean.TYPE
                    )
                    // With hasConsent true, the two flags pass through unchanged. For example,
                    // ad_storage granted with ad_personalization denied gives forGDPRUser(true,
                    // false). The else branch passes (false, false), which equals the flags in
                    // that case, so the result depends only on the two flags.
                    forGDPRUserMethod.invoke(null, adStorageConsent, adPersonalizationConsent)
                } else {
                    // Deny case
                    val forGDPRUserMethod = appsFlyerConsentClass.getDeclaredMethod(
                        "forGDPRUser",
                        java.lang.Boolean.TYPE,
                        java.lang.Boolean.TYPE
                    )
                    forGDPRUserMethod.invoke(null, false, false)
                }

                // Consent data is only handed to AppsFlyer after every lookup above succeeded, so
                // an earlier failure in this block changes nothing there.
                val setConsentDataMethod = appsFlyerLibClass.getDeclaredMethod("setConsentData", appsFlyerConsentClass)
                setConsentDataMethod.invoke(appsFlyerInstance, consentData)
                Log.i(TAG, "Successfully set AppsFlyer consent via reflection (adStorage: $adStorageConsent, adPersonalization: $adPersonalizationConsent)")

                return true

            } catch (e: Exception) {
                when (e) {
                    is ClassNotFoundException -> {
                        Log.w(TAG, "AppsFlyer SDK classes not found")
                    }
                    is NoSuchMethodException -> {
                        Log.w(TAG, "AppsFlyer SDK method not found - possibly incompatible version")
                    }
                    is IllegalAccessException -> {
                        Log.w(TAG, "Unable to access AppsFlyer methods")
                    }
                    is InvocationTargetException -> {
                        // InvocationTargetException wraps whatever the invoked SDK method threw,
                        // so the wrapped exception's message is logged instead of the wrapper's.
                        Log.w(TAG, "Error invoking AppsFlyer method: ${e.targetException?.message}")
                    }
                    else -> {
                        Log.w(TAG, "Unexpected error setting AppsFlyer consent: ${e.message}")
                    }
                }
                return false
            }
        }

        /**
         * Check if Adjust SDK is present in the host app
         */
        fun appHasAdjustSdk(): Boolean {
            return try {
                Class.forName("com.adjust.sdk.Adjust")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
        }

        /**
         * Set Adjust consent based on consentmanager consent settings.
         *
         * Adjust GDPR consent mapping:
         * - For setGdprAdStorageConsent mapped to ad_storage
         * - For setGdprAnalyticsConsent mapped to analytics_storage
         * - For setGdprAdPersonalizationConsent mapped to ad_personalization
         *
         * @param context Application context
         * @param consentSettings Map containing consentmanager consent settings
         * @return true if consent was successfully set
         */
        fun setAdjustConsent(
            context: Context,
            consentSettings: Map<String, String>
        ): Boolean {
            if (!appHasAdjustSdk()) {
                return false // Adjust not present, nothing to do
            }

            try {
                // Get Adjust class
                val adjustClass = Class.forName("com.adjust.sdk.Adjust")

                // Map consent settings
                val adStorageConsent = consentSettings["ad_storage"] == "granted"
                val analyticsConsent = consentSettings["analytics_storage"] == "granted"
                val adPersonalizationConsent = consentSettings["ad_personalization"] == "granted"

                // Require the PrivacyConsent inner class to be present
                Class.forName("com.adjust.sdk.Adjust\$PrivacyConsent")

                // Set each GDPR consent flag
                if (adPersonalizationConsent) {
                    val setGdprAdPersonalizationConsentMethod = adjustClass.getDeclaredMethod("setGdprAdPersonalizationConsent", java.lang.Boolean.TYPE)
                    setGdprAdPersonalizationConsentMethod.invoke(null, true)
                } else {
                    val setGdprAdPersonalizationConsentMethod = adjustClass.getDeclaredMethod("setGdprAdPersonalizationConsent", java.lang.Boolean.TYPE)
                    setGdprAdPersonalizationConsentMethod.invoke(null, false)
                }
                if (analyticsConsent) {
                    val setGdprAnalyticsConsentMethod = adjustClass.getDeclaredMethod("setGdprAnalyticsConsent", java.lang.Boolean.TYPE)
                    setGdprAnalyticsConsentMethod.invoke(null, true)
                } else {
                    val setGdprAnalyticsConsentMethod = adjustClass.getDeclaredMethod("setGdprAnalyticsConsent", java.lang.Boolean.TYPE)
                    setGdprAnalyticsConsentMethod.invoke(null, false)
                }
                if (adStorageConsent) {
                    val setGdprAdStorageConsentMethod = adjustClass.getDeclaredMethod("setGdprAdStorageConsent", java.lang.Boolean.TYPE)
                    setGdprAdStorageConsentMethod.invoke(null, true)
                } else {
                    val setGdprAdStorageConsentMethod = adjustClass.getDeclaredMethod("setGdprAdStorageConsent", java.lang.Boolean.TYPE)
                    setGdprAdStorageConsentMethod.invoke(null, false)
                }

                Log.i(TAG, "Successfully set Adjust consent via reflection (adStorage: $adStorageConsent, analyticsStorage: $analyticsConsent, adPersonalization: $adPersonalizationConsent)")

                return true

            } catch (e: Exception) {
                when (e) {
                    is ClassNotFoundException -> {
                        Log.w(TAG, "Adjust SDK classes not found")
                    }
                    is NoSuchMethodException -> {
                        Log.w(TAG, "Adjust SDK method not found - possibly incompatible version")
                    }
                    is IllegalAccessException -> {
                        Log.w(TAG, "Unable to access Adjust methods")
                    }
                    is InvocationTargetException -> {
                        Log.w(TAG, "Error invoking Adjust method: ${e.targetException?.message}")
                    }
                    else -> {
                        Log.w(TAG, "Unexpected error setting Adjust consent: ${e.message}")
                    }
                }
                return false
            }
        }

        /**
         * Check if Branch SDK is present in the host app
         */
        fun appHasBranchSdk(): Boolean {
            return try {
                Class.forName("io.branch.referral.Branch")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
        }

        /**
         * Set Branch consent based on consentmanager consent settings.
         *
         * Branch consent mapping:
         * - setTrackingDisabled(boolean) mapped to disable tracking if ad_storage AND analytics_storage are denied
         * - setIsGDPR(boolean) to indicate GDPR regulation is relevant
         * - setDMAConsentStatus(boolean) for Digital Markets Act compliance - granted if ad_storage OR ad_user_data is granted.
         *
         * @param context Application context
         * @param consentSettings Map containing consentmanager consent settings
         * @return true if consent was successfully set
         */
        fun setBranchConsent(
            context: Context,
            consentSettings: Map<String, String>
        ): Boolean {
            if (!appHasBranchSdk()) {
                return false // Branch not present, nothing to do
            }

            try {
                // Get Branch class
                val branchClass = Class.forName("io.branch.referral.Branch")
                val branchUserDataClass = Class.forName("io.branch.referral.util.BranchUserData")

                // Map consent settings
                val adStorageConsent = consentSettings["ad_storage"] == "granted"
                val analyticsConsent = consentSettings["analytics_storage"] == "granted"
                val dmaConsent = consentSettings["ad_user_data"] == "granted"

                // Get Branch instance
                val getInstanceMethod = branchClass.getDeclaredMethod("getInstance")
                val branchInstance = getInstanceMethod.invoke(null)

                // Get BranchUserData instance
                val getUserDataMethod = branchClass.getDeclaredMethod("getUserData")
                // If getInstance returned null, invoking getUserData throws NullPointerException,
                // handled by the generic branch. A null user data object fails the same way at the
                // first setter.
                val branchUserDataInstance = getUserDataMethod.invoke(branchInstance)

                // Disable tracking only if both ad_storage and analytics_storage are denied
                if (adStorageConsent || analyticsConsent) {
                    val setTrackingDisabledMethod = branchUserDataClass.getDeclaredMethod("setTrackingDisabled", java.lang.Boolean.TYPE)
                    setTrackingDisabledMethod.invoke(branchUserDataInstance, false)
                } else {
                    val setTrackingDisabledMethod = branchUserDataClass.getDeclaredMethod("setTrackingDisabled", java.lang.Boolean.TYPE)
                    setTrackingDisabledMethod.invoke(branchUserDataInstance, true)
                }

                // Set GDPR - always true
                val setIsGDPRMethod = branchUserDataClass.getDeclaredMethod("setIsGDPR", java.lang.Boolean.TYPE)
                // These setters apply to the user data object one by one. A failure at setIsGDPR
                // or setDMAConsentStatus leaves the tracking flag already changed while false is
                // returned.
                setIsGDPRMethod.invoke(branchUserDataInstance, true)

                // Set DMA (Digital Markets Act) consent, granted if ad_storage or ad_user_data is granted
                val setDMAConsentStatusMethod = branchUserDataClass.getDeclaredMethod("setDMAConsentStatus", java.lang.Boolean.TYPE)
                // DMA consent is true if ad_storage or ad_user_data is granted. For example,
                // ad_storage denied with ad_user_data granted still gives true.
                setDMAConsentStatusMethod.invoke(branchUserDataInstance, adStorageConsent || dmaConsent)

                Log.i(TAG, "Successfully set Branch consent via reflection (tracking${if (!adStorageConsent && !analyticsConsent) " disabled" else " enabled"}, DMA consent ${if (adStorageConsent || dmaConsent) "granted" else "denied"})")

                return true

            } catch (e: Exception) {
                when (e) {
                    is ClassNotFoundException -> {
                        Log.w(TAG, "Branch SDK classes not found")
                    }
                    is NoSuchMethodException -> {
                        Log.w(TAG, "Branch SDK method not found - possibly incompatible version")
                    }
                    is IllegalAccessException -> {
                        Log.w(TAG, "Unable to access Branch methods")
                    }
                    is InvocationTargetException -> {
                        Log.w(TAG, "Error invoking Branch method: ${e.targetException?.message}")
                    }
                    else -> {
                        Log.w(TAG, "Unexpected error setting Branch consent: ${e.message}")
                    }
                }
                return false
            }
        }

        /**
         * Set consent for all supported SDKs that are present in the host app.
         *
         * This method will check for the presence of each SDK and only set consent
         * for the ones that are available in the host app.
         *
         * @param context Application context
         * @param consentSettings Map containing consentmanager consent settings:
         *                        ad_storage, analytics_storage, ad_user_data, ad_personalization
         * @return Map with SDK names as keys and success status as values
         */
        fun setAllThirdPartyConsent(
            context: Context,
            consentSettings: Map<String, String>
        ): Map<String, Boolean> {
            // Only SDKs found in the app get an entry, so an empty map means none is present and a
            // false value means that SDK's call failed. Each setter catches its own Exception, so
            // a failure in one does not stop the others.
            val results = mutableMapOf<String, Boolean>()

            if (appHasAppsFlyerSdk()) {
                results["AppsFlyer"] = setAppsFlyerConsent(context, consentSettings)
            }

            if (appHasAdjustSdk()) {
                results["Adjust"] = setAdjustConsent(context, consentSettings)
            }

            if (appHasBranchSdk()) {
                results["Branch"] = setBranchConsent(context, consentSettings)
            }

            return results
        }
    }
}
