/*
 * Checks how CMPManager's stored consent reads back and how each accept, reject, import, export
 * and reset call changes it. Every test drives one manager, built in a field, through await, so
 * the page saves the new consent before the reads. The page's consent holds five purposes (1, 3,
 * 7, c51, s2) and four vendors (755, s26, 28, c9), which gives the sizes and ID lists below. The
 * last test opens the preferences store directly to check the typed metadata saved with the
 * consent.
 */
package net.norrorel.cm_sdk_android_v3

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 4 to 8, 10, 11 and 20: the stored consent and the calls that change it. */
@RunWith(RobolectricTestRunner::class)
class ConsentStatusTest {

    private val delegate = RecordingDelegate()
    /**
     * It is built per test instance, so each test starts from a new singleton over a new
     * Robolectric application with nothing saved.
     */
    private val manager = managerWithActivity(delegate)

    /**
     * Both read the whole status again on each call, so they reflect the latest saved consent.
     */
    private fun purposes() = manager.getUserStatus().purposes
    private fun vendors() = manager.getUserStatus().vendors

    @Suppress("DEPRECATION")
    @Test
    fun statusReadsFollowTheSavedConsentAndEmptyStorageGivesTheDefaults() {
        // With nothing saved, the status is the no-choice value with empty maps and strings, and a
        // purpose lookup gives CHOICE_DOESNT_EXIST rather than DENIED.
        assertEquals(UserConsentStatus(UserChoiceStatus.CHOICE_DOESNT_EXIST, emptyMap(), emptyMap(), "", "", ""), manager.getUserStatus())
        assertEquals(ConsentStatus.CHOICE_DOESNT_EXIST, manager.getStatusForPurpose("1"))
        assertFalse(manager.hasUserChoice())
        assertEquals(emptyList<String>(), manager.getAllPurposesIDs())

        await<Unit> { manager.acceptPurposes(listOf("1", "c51"), false, it) }

        val status = manager.getUserStatus()
        assertEquals(UserChoiceStatus.CHOICE_EXISTS, status.hasUserChoice)
        assertEquals("TC1.10010.0000", status.tcf)
        assertEquals("GDPR", status.regulation)
        // Lookups ignore case: C51 finds the purpose saved as c51.
        assertEquals(ConsentStatus.GRANTED, manager.getStatusForPurpose("C51"))
        assertEquals(ConsentStatus.DENIED, manager.getStatusForPurpose("3"))
        // Accepting purposes grants no vendor here, so every vendor reads as denied.
        assertEquals(ConsentStatus.DENIED, manager.getStatusForVendor("s26"))
        assertTrue(manager.hasUserChoice())
        assertTrue(manager.hasPurposeConsent("1"))
        assertFalse(manager.hasVendorConsent("755"))
        // The ID lists keep the consent's order rather than sorting, as the vendor list 755, s26,
        // 28, c9 shows.
        assertEquals(listOf("1", "3", "7", "c51", "s2"), manager.getAllPurposesIDs())
        assertEquals(listOf("1", "c51"), manager.getEnabledPurposesIDs())
        assertEquals(listOf("3", "7", "s2"), manager.getDisabledPurposesIDs())
        assertEquals(listOf("755", "s26", "28", "c9"), manager.getAllVendorsIDs())
        assertEquals(emptyList<String>(), manager.getEnabledVendorsIDs())
        assertEquals(listOf("755", "s26", "28", "c9"), manager.getDisabledVendorsIDs())
    }

    @Test
    fun anExportedStringImportedAfterAResetRestoresTheStatus() {
        await<Unit> { manager.acceptVendors(listOf("s26", "28"), it) }
        val saved = manager.getUserStatus()
        val exported = manager.exportCMPInfo()

        // The reset clears the stored consent, so the export afterwards is an empty string.
        manager.resetConsentManagementData()
        assertEquals(UserChoiceStatus.CHOICE_DOESNT_EXIST, manager.getUserStatus().hasUserChoice)
        assertEquals("", manager.exportCMPInfo())
        // Importing the exported string restores a status equal in every field, and exporting
        // again gives back the same string.
        assertTrue(await<Unit> { manager.importCMPInfo(exported, it) }.isSuccess)

        assertEquals(saved, manager.getUserStatus())
        assertEquals(exported, manager.exportCMPInfo())
    }

    @Test
    fun acceptingAndRejectingVendorsChangesOnlyThoseVendors() {
        // Only the named vendors flip to granted; the others, and every purpose, stay denied.
        await<Unit> { manager.acceptVendors(listOf("755", "c9"), it) }
        assertEquals(mapOf("755" to ConsentStatus.GRANTED, "s26" to ConsentStatus.DENIED, "28" to ConsentStatus.DENIED, "c9" to ConsentStatus.GRANTED), vendors())

        // Rejecting 755 denies it and leaves c9's grant in place.
        await<Unit> { manager.rejectVendors(listOf("755"), it) }
        assertEquals(mapOf("755" to ConsentStatus.DENIED, "s26" to ConsentStatus.DENIED, "28" to ConsentStatus.DENIED, "c9" to ConsentStatus.GRANTED), vendors())
        assertTrue(purposes().values.all { it == ConsentStatus.DENIED })
    }

    @Test
    fun acceptingAndRejectingPurposesChangesOnlyThosePurposes() {
        await<Unit> { manager.acceptAll(it) }

        // After acceptAll, rejecting 3 and c51 leaves 1, 7 and s2 granted, and the keys keep the
        // consent's order.
        await<Unit> { manager.rejectPurposes(listOf("3", "c51"), false, it) }
        assertEquals(listOf("1", "7", "s2"), purposes().filterValues { it == ConsentStatus.GRANTED }.keys.toList())

        await<Unit> { manager.acceptPurposes(listOf("3"), true, it) }
        assertEquals(listOf("1", "3", "7", "s2"), purposes().filterValues { it == ConsentStatus.GRANTED }.keys.toList())
        // Changing purposes leaves the vendors granted by acceptAll untouched.
        assertTrue(vendors().values.all { it == ConsentStatus.GRANTED })
    }

    @Test
    fun acceptAllAndRejectAllSetEveryPurposeAndVendor() {
        await<Unit> { manager.acceptAll(it) }
        assertTrue((purposes().values + vendors().values).all { it == ConsentStatus.GRANTED })
        // Five purposes plus four vendors.
        assertEquals(9, purposes().size + vendors().size)

        await<Unit> { manager.rejectAll(it) }
        assertTrue((purposes().values + vendors().values).all { it == ConsentStatus.DENIED })
        // Rejecting everything still counts as a choice.
        assertEquals(UserChoiceStatus.CHOICE_EXISTS, manager.getUserStatus().hasUserChoice)
    }

    @Test
    fun resetBringsTheDefaultsBack() {
        await<Unit> { manager.acceptAll(it) }

        manager.resetConsentManagementData()

        // A reset gives the same defaults as storage that never held consent.
        assertEquals(UserConsentStatus(UserChoiceStatus.CHOICE_DOESNT_EXIST, emptyMap(), emptyMap(), "", "", ""), manager.getUserStatus())
        // Vendor lookups also fall back to CHOICE_DOESNT_EXIST once nothing is stored.
        assertEquals(ConsentStatus.CHOICE_DOESNT_EXIST, manager.getStatusForVendor("755"))
    }

    @Test
    fun googleConsentModeFollowsTheSavedConsentModeAndIsAllDeniedWithoutOne() {
        // With no saved consent mode, all four Google types read as denied.
        val allDenied = mapOf("analytics_storage" to "denied", "ad_storage" to "denied", "ad_user_data" to "denied", "ad_personalization" to "denied")
        assertEquals(allDenied, manager.getGoogleConsentModeStatus())

        await<Unit> { manager.acceptPurposes(listOf("3", "c51"), false, it) }

        // Purposes 3 and c51 grant analytics_storage and ad_personalization here, while ad_storage
        // and ad_user_data stay denied.
        assertEquals(
            mapOf("analytics_storage" to "granted", "ad_storage" to "denied", "ad_user_data" to "denied", "ad_personalization" to "granted"),
            manager.getGoogleConsentModeStatus()
        )
    }

    @Test
    fun theConsentsMetadataIsStoredWithItsType() {
        // A second preferences instance over the same application reads what the manager saved.
        val preferences = CMPUserPreferencesServiceImpl(RuntimeEnvironment.getApplication())

        await<Unit> { manager.acceptPurposes(listOf("1", "7"), false, it) }

        // Metadata values come back typed: gdprApplies as the Int 1, PurposeConsents as a String,
        // and an unknown name as null.
        assertEquals(1, preferences.getMetadataValue("IABTCF_gdprApplies"))
        assertEquals("10100", preferences.getMetadataValue("IABTCF_PurposeConsents"))
        assertNull(preferences.getMetadataValue("IABTCF_Missing"))

        // A null metadata field or an item whose value is an object still saves the consent.
        preferences.saveConsentData("""{"metadata":null}""", "first")
        assertEquals("first", preferences.getConsentData().second)
        // An item whose value is an object reads back as null, while the int item beside it still
        // reads back as 2.
        preferences.saveConsentData("""{"metadata":[{"name":"a","type":"string","value":{}},{"name":"b","type":"int","value":2}]}""", "second")
        assertEquals("second", preferences.getConsentData().second)
        assertNull(preferences.getMetadataValue("a"))
        assertEquals(2, preferences.getMetadataValue("b"))
    }
}
