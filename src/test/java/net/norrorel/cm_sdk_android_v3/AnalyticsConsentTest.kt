/*
 * Checks that consent settings are passed on to Firebase Analytics, AppsFlyer, Adjust and Branch.
 * Each test hands a map from consent type to status to FirebaseConsentManager or
 * ThirdPartyConsentManager, then reads back what each SDK's singleton holds. flags() flattens the
 * non-Firebase state into one eight-item list, so a case is checked with a single list comparison.
 * The cases run one after another on the same singletons, so each expected list is the full state
 * after its call.
 */
package net.norrorel.cm_sdk_android_v3

import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import io.branch.referral.Branch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 18 and 19: consent forwarded to the analytics SDKs that the app links in. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsConsentTest {

    private val context = RuntimeEnvironment.getApplication()

    /** AppsFlyer's two GDPR flags, Adjust's three flags and Branch's tracking-disabled, GDPR and DMA flags. */
    private fun flags(): List<Boolean?> {
        // The order is fixed: positions 0 and 1 are AppsFlyer, 2 to 4 are Adjust and 5 to 7 are
        // Branch, and every expected list below is written against this order.
        val appsFlyer = AppsFlyerLib.getInstance().consentData
        val branch = Branch.getInstance().userData
        return listOf(
            appsFlyer.hasConsentForDataUsage, appsFlyer.hasConsentForAdsPersonalization,
            Adjust.gdprAdStorageConsent, Adjust.gdprAnalyticsConsent, Adjust.gdprAdPersonalizationConsent,
            branch.trackingDisabled, branch.isGDPR, branch.dmaConsentStatus
        )
    }

    @Test
    fun firebaseGetsTheMappedTypesAndStatuses() {
        // Only ad_storage and analytics_storage are expected back; the functionality_storage entry
        // and the capitalised ad_user_data value leave no mark on Firebase's consent.
        val settings = mapOf(
            "ad_storage" to "granted", "analytics_storage" to "denied",
            "functionality_storage" to "granted", "ad_user_data" to "Granted"
        )

        assertTrue(FirebaseConsentManager.setFirebaseAnalyticsConsent(context, settings))

        assertEquals(
            mapOf(
                FirebaseAnalytics.ConsentType.AD_STORAGE to FirebaseAnalytics.ConsentStatus.GRANTED,
                FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to FirebaseAnalytics.ConsentStatus.DENIED
            ),
            FirebaseAnalytics.getInstance(context).consent
        )
    }

    @Test
    fun everyPresentSdkGetsTheFlagsOfTheAppsConsentMode() {
        val manager = managerWithActivity(RecordingDelegate())
        // Accepting only c51 stores a consent mode, and getGoogleConsentModeStatus then supplies
        // the map, so this covers the whole path from stored consent to SDK flags.
        await<Unit> { manager.acceptPurposes(listOf("c51"), false, it) }

        val results = ThirdPartyConsentManager.setAllThirdPartyConsent(context, manager.getGoogleConsentModeStatus())

        // The result names each SDK the call reached and whether it succeeded.
        assertEquals(mapOf("AppsFlyer" to true, "Adjust" to true, "Branch" to true), results)
        assertTrue(AppsFlyerLib.getInstance().consentData.isUserSubjectToGDPR)
        // Only Adjust's analytics flag and Branch's GDPR flag are expected true, while AppsFlyer
        // is still marked as subject to GDPR.
        assertEquals(listOf(false, false, false, true, false, false, true, false), flags())
    }

    @Test
    fun eachSdkMapsTheConsentTypesByItsOwnRules() {
        val granted = "granted"
        // Traced from these lists, AppsFlyer's two flags follow ad_storage and ad_personalization,
        // and Adjust's three follow ad_storage, analytics_storage and ad_personalization. Branch
        // turns tracking off when neither ad_storage nor analytics_storage is granted. Branch's
        // DMA flag is set when any ad type is granted. In the last case upper-case GRANTED counts
        // as not granted, so only analytics shows.
        val cases = listOf(
            mapOf("ad_storage" to granted) to listOf(true, false, true, false, false, false, true, true),
            mapOf("ad_personalization" to granted, "ad_user_data" to granted) to listOf(false, true, false, false, true, true, true, true),
            mapOf("ad_storage" to "denied", "analytics_storage" to "denied", "ad_user_data" to "denied", "ad_personalization" to "denied") to
                listOf(false, false, false, false, false, true, true, false),
            mapOf("ad_storage" to "GRANTED", "analytics_storage" to granted) to listOf(false, false, false, true, false, false, true, false)
        )
        for ((settings, expected) in cases) {
            ThirdPartyConsentManager.setAllThirdPartyConsent(context, settings)
            assertEquals(settings.toString(), expected, flags())
        }
    }
}
