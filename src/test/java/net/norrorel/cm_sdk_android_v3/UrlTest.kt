/*
 * Checks the URL that CMPUrlBuilder.build makes from CMPUrlParams for each UseCase and option, and
 * how CMPUrlParams.apply reads a map of settings. params gives a fixed base with two purposes and
 * two vendors, so each case differs only in the query it adds. A second test checks the optional
 * flags and the consent fragment. A third checks which map keys apply takes, and what a value of
 * the wrong type does.
 */
package net.norrorel.cm_sdk_android_v3

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The URL that each use case sends to the consent server. */
class UrlTest {

    private fun params(useCase: UseCase) = CMPUrlParams(
        id = "c0de1d", domain = "delivery.consent.test", useCase = useCase,
        language = "EN", appName = "Test App", bundleID = "app.id",
        addPurposes = listOf("1", "c51"), addVendors = listOf("755", "s26")
    )

    @Test
    fun eachUseCaseAddsItsOwnQuery() {
        // The space in the app name becomes '-'. Attestation and dark mode default to 0.
        val common = "https://delivery.consent.test/delivery/appsdk/v3/?cdid=c0de1d" +
            "&appname=Test-App&cmplang=EN&appid=app.id&cmpatt=0&cmpsdk=3.2.2&cmpplatform=Android&cmpdarkmode=0"
        // Ids are joined with '_', so "1" and "c51" become 1_c51. Accepting adds cmpautoaccept=1,
        // while rejecting adds an empty cmpautoreject.
        val expected = mapOf(
            UseCase.VERIFY_CONSENT_ON_INITIALIZE to "",
            UseCase.CHECK_CONSENT to "",
            UseCase.OPEN_CONSENT to "&cmpscreen=",
            UseCase.PERFORM_DRY_CHECK_CONSENT to "&cmpskipcookies=1",
            UseCase.PERFORM_DRY_CHECK_WITH_CACHE to "&cmpskipcookies=1",
            UseCase.IMPORT_CONSENT to "&cmpskipcookies=1",
            UseCase.ENABLE_CONSENT_PURPOSES to "&cmpsetpurposes=1_c51&cmpdontfixpurposes=&cmpautoaccept=1&cmpscreen=",
            UseCase.DISABLE_CONSENT_PURPOSES to "&cmpsetpurposes=1_c51&cmpdontfixpurposes=&cmpautoreject=&cmpscreen=",
            UseCase.ENABLE_CONSENT_VENDORS to "&cmpsetvendors=755_s26&cmpautoaccept=1&cmpscreen=",
            UseCase.DISABLE_CONSENT_VENDORS to "&cmpsetvendors=755_s26&cmpautoreject=&cmpscreen=",
            UseCase.ACCEPT_ALL_CONSENT to "&cmpautoaccept=1&cmpscreen=",
            UseCase.REJECT_ALL_CONSENT to "&cmpautoreject=&cmpscreen=",
            UseCase.RESET_CONSENT_SETTINGS to ""
        )
        // Every UseCase must have an expected query, so a new enum value fails here until it is
        // listed.
        assertEquals(UseCase.entries.toSet(), expected.keys)
        for ((useCase, query) in expected) {
            assertEquals(useCase.name, common + query, CMPUrlBuilder.build(params(useCase)))
        }
    }

    @Test
    fun optionsAndTheConsentFragmentChangeTheUrl() {
        val open = params(UseCase.OPEN_CONSENT).apply {
            jumpToSettingsPage = true; isTV = true; designId = 4; isDebugMode = true; darkMode = true; consent = "a b+c="
        }
        val url = CMPUrlBuilder.build(open)
        // Each option lands at a fixed place: cmpdebug after cmpatt, darkmode 1, usedesign,
        // cmpscreencustom for the settings page, then tvsdk. The consent goes into the #cmpimport
        // fragment, form-encoded: "a b+c=" becomes a+b%2Bc%3D.
        assertTrue(url, url.contains("&cmpatt=0&cmpdebug=&cmpsdk=3.2.2&cmpplatform=Android&cmpdarkmode=1&usedesign=4&cmpscreencustom=&cmpscreen=&tvsdk=1#cmpimport=a+b%2Bc%3D&zt="))
        // The URL ends with zt followed by 18 digits.
        assertTrue(url, Regex("&zt=\\d{18}$").containsMatchIn(url))

        val noVendors = params(UseCase.ENABLE_CONSENT_VENDORS).apply { addVendors = emptyList(); updateVendors = true }
        // With updateVendors set and no vendors, the vendor case adds no query of its own.
        assertTrue(CMPUrlBuilder.build(noVendors).endsWith("&cmpdarkmode=0"))
        val purposesWithVendors = params(UseCase.ENABLE_CONSENT_PURPOSES).apply { updateVendors = true; addPurposes = emptyList() }
        // For the purpose case, an empty cmpsetpurposes is still written, but cmpdontfixpurposes
        // is left out.
        assertTrue(CMPUrlBuilder.build(purposesWithVendors).endsWith("&cmpsetpurposes=&cmpautoaccept=1&cmpscreen="))
    }

    @Test
    fun applySetsTheNamedKeysAndFallsBackToDefaultsForOtherTypes() {
        val params = params(UseCase.IMPORT_CONSENT)
        // The key "jumpToSettings" sets jumpToSettingsPage. Keys that are absent, such as
        // addPurposes, keep their values.
        params.apply(mapOf("consent" to "Q01Q", "jumpToSettings" to true, "designId" to 3, "addVendors" to listOf("28"), "darkMode" to true))
        assertEquals("Q01Q", params.consent)
        assertEquals(true, params.jumpToSettingsPage)
        assertEquals(3, params.designId)
        assertEquals(listOf("28"), params.addVendors)
        assertEquals(listOf("1", "c51"), params.addPurposes)

        // Values of the wrong type reset a field: consent and designId become null, the flag
        // becomes false and addVendors becomes empty; a null language sets null. sdkVersion,
        // platform and id are not changed. The key "jumpToSettingsPage" is not read, and darkMode,
        // being absent, stays true.
        params.apply(mapOf(
            "consent" to 7, "jumpToSettings" to "true", "designId" to 3L, "addVendors" to "28", "language" to null,
            "sdkVersion" to 3, "platform" to false, "jumpToSettingsPage" to true, "id" to "other", "unknown" to 1
        ))
        assertEquals(null, params.consent)
        assertEquals(false, params.jumpToSettingsPage)
        assertEquals(null, params.designId)
        assertEquals(emptyList<String>(), params.addVendors)
        assertEquals(null, params.language)
        assertEquals("3.2.2", params.sdkVersion)
        assertEquals("Android", params.platform)
        assertEquals("c0de1d", params.id)
        assertEquals(true, params.darkMode)
    }
}
