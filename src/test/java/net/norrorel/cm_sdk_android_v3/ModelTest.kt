/*
 * Checks that CMPConsentModel reads consent JSON whose ids and metadata values come as numbers or
 * strings, whose consent-mode keys come in several spellings and which carries unknown keys. It
 * also checks that toJson writes JSON that fromJson reads back as an equal model. The first two
 * tests share one fixture string. The others parse small inputs, or build FlexibleId and
 * MetadataValue from single JSON primitives.
 */
package net.norrorel.cm_sdk_android_v3

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 22: the consent model parsed from and written to JSON. */
@RunWith(RobolectricTestRunner::class)
class ModelTest {

    /**
     * The fixture mixes every form on purpose: purpose ids 1 and "C51", a null inside a vendor's
     * purposes, metadata values of 2.7, null, true and an object, consent-mode keys in upper,
     * camel and snake case, a status "maybe" and an unused key.
     */
    private val json = """
        {"cmpString":"Q01Q","consentstring":"TC1","regulationKey":"GDPR","unknownKey":[1],
         "purposesList":[{"id":1,"name":"Device"},{"id":"C51","name":"Analytics"}],
         "vendorsList":[{"id":"s26","name":"Analytics","purposes":["c51",null],"systemid":"s26"},{"id":755,"name":"Ads","purposes":[],"systemid":"s1","iabid":755}],
         "purposeConsents":{"1":true,"c51":false},"vendorConsents":{"755":true,"s26":false},
         "metadata":[{"name":"a","type":"int","value":5},{"name":"b","type":"string","value":"10010"},
                     {"name":"c","type":"int","value":2.7},{"name":"d","type":"string","value":null},
                     {"name":"e","type":"string","value":true},{"name":"f","type":"string","value":{"k":[1]}}],
         "consentmode":{"AD_STORAGE":"GRANTED","analyticsStorage":"denied","ad_user_data":"maybe","functionality_storage":"granted"},
         "gppdata":{"sectionList":[2]}}
    """

    @Test
    fun idsMetadataAndConsentModeParseInEveryForm() {
        val model = CMPConsentModel.fromJson(json)!!

        assertEquals(listOf(FlexibleId.IntId(1), FlexibleId.StringId("C51")), model.purposesList!!.map { it.id })
        // Vendor ids come back as strings in list order, so the numeric 755 reads as "755".
        assertEquals(listOf("s26", "755"), model.getAllVendorsIDs())
        // The null entry is dropped, leaving only "c51".
        assertEquals(listOf("c51"), model.vendorsList!![0].purposes)
        assertEquals(755, model.vendorsList!![1].id.intValue)
        // The expected values are worked from the fixture: 2.7 becomes IntValue(2), null becomes
        // an empty string, true becomes "true", and the object becomes its JSON text. "10010"
        // stays a string even though it looks numeric.
        assertEquals(
            listOf(MetadataValue.IntValue(5), MetadataValue.StringValue("10010"), MetadataValue.IntValue(2), MetadataValue.StringValue(""),
                MetadataValue.StringValue("true"), MetadataValue.StringValue("{\"k\":[1]}")),
            model.metadata!!.map { it.value }
        )
        // Each spelling of a key maps to one ConsentType, and "maybe" reads as DENIED.
        // functionality_storage is absent from the expected map.
        assertEquals(
            mapOf(ConsentType.AD_STORAGE to ConsentModeStatus.GRANTED, ConsentType.ANALYTICS_STORAGE to ConsentModeStatus.DENIED, ConsentType.AD_USER_DATA to ConsentModeStatus.DENIED),
            model.consentMode
        )
        assertEquals(ConsentStatus.GRANTED, model.getStatusForPurpose("1"))
        // The consents hold "c51":false, and the lookup uses "C51" as written in the purpose list;
        // false yields DENIED.
        assertEquals(ConsentStatus.DENIED, model.getStatusForPurpose("C51"))
        // A false value is a denial in the lists too.
        assertEquals(listOf("1"), model.getEnabledPurposesIDs())
        assertEquals(listOf("755"), model.getEnabledVendorsIDs())
        assertEquals(listOf("s26"), model.getDisabledVendorsIDs())
        // The exported info is the fixture's cmpString.
        assertEquals("Q01Q", model.exportCMPInfo())
    }

    @Test
    fun toJsonWritesAModelThatFromJsonReadsBack() {
        // The round trip is compared with gppdata cleared.
        val model = CMPConsentModel.fromJson(json)!!.copy(gppdata = null)

        val written = CMPConsentModel.toJson(model)

        assertEquals(model, CMPConsentModel.fromJson(written))
        // Consent mode is written with lower-case snake-case keys and values, in the order read,
        // and holds only the three types that were kept.
        assertTrue(written, written.contains("\"consentmode\":{\"ad_storage\":\"granted\",\"analytics_storage\":\"denied\",\"ad_user_data\":\"denied\"}"))
    }

    @Test
    fun malformedJsonGivesAnEmptyModelAndJsonNullGivesNone() {
        // A non-integer id, like text that is not JSON, gives the default empty model rather than
        // null or an exception; only a JSON null gives null.
        assertEquals(CMPConsentModel(), CMPConsentModel.fromJson("{\"purposesList\":[{\"id\":1.5,\"name\":\"x\"}]}"))
        assertEquals(CMPConsentModel(), CMPConsentModel.fromJson("not json"))
        assertNull(CMPConsentModel.fromJson("null"))
    }

    @Test
    fun flexibleIdsAndMetadataValuesKeepTheirJsonType() {
        // A quoted number stays a StringId, yet intValue still parses it, as the next line shows.
        assertEquals(FlexibleId.StringId("42"), FlexibleId.from(JsonPrimitive("42")))
        assertEquals(42, FlexibleId.from(JsonPrimitive("42")).intValue)
        assertEquals(FlexibleId.IntId(42), FlexibleId.from(JsonPrimitive(42)))
        // Text that is not a number has no intValue.
        assertNull(FlexibleId.from(JsonPrimitive("abc")).intValue)
        // A fractional number cannot become an id and throws.
        assertThrows(SerializationException::class.java) { FlexibleId.from(JsonPrimitive(1.5)) }

        assertEquals(MetadataValue.StringValue("7"), MetadataValue.from(JsonPrimitive("7")))
        // 3.9 is cut to 3, not rounded.
        assertEquals(MetadataValue.IntValue(3), MetadataValue.from(JsonPrimitive(3.9)))
        assertEquals(MetadataValue.StringValue("true"), MetadataValue.from(JsonPrimitive(true)))
        assertEquals(MetadataValue.StringValue(""), MetadataValue.from(JsonNull))
    }
}
