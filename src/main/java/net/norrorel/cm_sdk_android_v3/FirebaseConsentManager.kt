package net.norrorel.cm_sdk_android_v3

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import java.lang.reflect.InvocationTargetException

/**
 * This class - although added to the consentmanager SDK - is completely independent of the consentmanager SDK.
 *
 * It provides functions to set Google's Firebase Analytics consent settings, requiring the Firebase Analytics SDK to be present in the host app.
 * To prevent linking errors when its SDK is not present in the host app, classes are dynamically loaded at runtime using reflection, and existence checks are performed at runtime before usage.
 */
@Keep
class FirebaseConsentManager {
    companion object {

        private const val TAG = "FirebaseConsentManager"

        /**
         * Check if a given SDK is present in the host app and thus can be used
         *
         * @return true if yes, false otherwise
         */
        fun appHasFirebaseAnalyticsSdk(): Boolean {
            return try {
                // The single-argument forName also initializes the class, running its static
                // initializers.
                Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
                true
            } catch (ex: ClassNotFoundException) {
                false
            }
        }

        /**
         * Set Google Firebase Analytics consent based on consentmanager consent settings.
         *
         * @param context
         * @param consentSettings - Map containing consentmanager consent settings, each key mapped on its own:
         *                          "ad_storage", "ad_user_data", "ad_personalization", "analytics_storage"
         *                          with the values "granted" / "denied"; other keys and values are ignored
         *
         * @return true if consent was successfully set
         */
        fun setFirebaseAnalyticsConsent(
            context: Context,
            consentSettings: Map<String, String>
        ): Boolean {
            // A false result covers both a missing SDK and a failed call, so callers cannot tell
            // them apart from the return value alone.
            if (!appHasFirebaseAnalyticsSdk()) {
                return false // Firebase not present, nothing to do
            }

            val firebaseAnalyticsClass: Class<*>
            val firebaseAnalyticsInstance: Any?
            val consentTypeClass: Class<*>
            val consentStatusClass: Class<*>

            try {
                // Get FirebaseAnalytics class
                firebaseAnalyticsClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")

                // Get FirebaseAnalytics.getInstance(Context) method
                val getInstanceMethod = firebaseAnalyticsClass.getDeclaredMethod("getInstance", Context::class.java)
                firebaseAnalyticsInstance = getInstanceMethod.invoke(null, context) // Static method, so instance is null

            } catch (e: Exception) {
                when (e) {
                    is ClassNotFoundException -> Log.w(TAG, "FirebaseAnalytics SDK is not linked in")
                    is NoSuchMethodException -> Log.w(TAG, "Unable to invoke FirebaseAnalytics getInstance method")
                    is IllegalAccessException -> Log.w(TAG, "Unable to invoke FirebaseAnalytics getInstance method")
                    is InvocationTargetException -> Log.w(TAG, "Unable to invoke FirebaseAnalytics getInstance method")
                    else -> Log.w(TAG, "Unknown error when getting FirebaseAnalytics instance: ${e.message}")
                }
                return false
            }

            // Missing consent enums are reported as missing setConsent support, kept apart from
            // the missing-SDK case above. Both return false before any consent is set.
            try {
                // Get classes for consent types and status
                consentTypeClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics\$ConsentType")
                consentStatusClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics\$ConsentStatus")
            } catch (e: ClassNotFoundException) {
                Log.w(TAG, "FirebaseAnalytics SDK does not support setConsent API")
                return false
            }

            // Build consent map
            val firebaseConsentMap = mutableMapOf<Any, Any>()

            // Nothing is sent to Firebase until the whole map is built, so a failing field lookup
            // here returns false with no consent changed. A field is only looked up when its key
            // is present, so an SDK without AD_USER_DATA still works for input lacking
            // "ad_user_data".
            try {
                // Keys and values must match exactly in lower case. "Granted" or an unknown key
                // such as "functionality_storage" is skipped. Example: {ad_storage=granted,
                // analytics_storage=maybe} yields a one-entry map.
                for ((consentType, consentValue) in consentSettings) {
                    val firebaseConsentType = when (consentType) {
                        "ad_storage" -> {
                            consentTypeClass.getDeclaredField("AD_STORAGE").get(null)
                        }
                        "ad_user_data" -> {
                            consentTypeClass.getDeclaredField("AD_USER_DATA").get(null)
                        }
                        "ad_personalization" -> {
                            consentTypeClass.getDeclaredField("AD_PERSONALIZATION").get(null)
                        }
                        "analytics_storage" -> {
                            consentTypeClass.getDeclaredField("ANALYTICS_STORAGE").get(null)
                        }
                        else -> null
                    }

                    val firebaseConsentStatus = when (consentValue) {
                        "granted" -> {
                            consentStatusClass.getDeclaredField("GRANTED").get(null)
                        }
                        "denied" -> {
                            consentStatusClass.getDeclaredField("DENIED").get(null)
                        }
                        else -> null
                    }

                    // Add to map only if both key and value are not null
                    if (firebaseConsentType != null && firebaseConsentStatus != null) {
                        firebaseConsentMap[firebaseConsentType] = firebaseConsentStatus
                    }
                }

            } catch (e: Exception) {
                when (e) {
                    is NoSuchFieldException -> Log.w(TAG, "FirebaseAnalytics SDK does not support required consent type")
                    is IllegalAccessException -> Log.w(TAG, "Unable to access consent fields")
                    else -> Log.w(TAG, "Error setting up consent map: ${e.message}")
                }
                return false
            }

            // Set the consent using reflection
            try {
                // getDeclaredMethod only sees methods declared on FirebaseAnalytics itself, not
                // inherited ones. An empty input map, or one whose entries were all skipped, still
                // reaches this call and returns true.
                val setConsentMethod = firebaseAnalyticsClass.getDeclaredMethod("setConsent", Map::class.java)
                // If getInstance returned null, invoking this instance method throws
                // NullPointerException. That ends in the generic branch below and returns false.
                setConsentMethod.invoke(firebaseAnalyticsInstance, firebaseConsentMap)

                Log.i(TAG, "Successfully set consent via reflection")
                return true

            } catch (e: Exception) {
                when (e) {
                    is NoSuchMethodException -> {
                        Log.w(TAG, "FirebaseAnalytics SDK does not support setConsent API")
                    }
                    is IllegalAccessException -> {
                        Log.w(TAG, "Unable to invoke FirebaseAnalytics setConsent method")
                    }
                    is InvocationTargetException -> {
                        Log.w(TAG, "Unable to invoke FirebaseAnalytics setConsent method")
                    }
                    else -> {
                        Log.w(TAG, "Error setting consent: ${e.message}")
                    }
                }
                return false
            }
        }
    }
}
