/*
 * Holds a consent record decoded from JSON and answers consent questions about it. Purpose and
 * vendor lookups read the consent maps. The enabled, disabled and "all" ID lists combine those
 * maps with the declared purpose and vendor lists. The companion object decodes and encodes the
 * model with one shared Json instance, and turns a model into a UserConsentStatus built from the
 * same lookups.
 */
package net.norrorel.cm_sdk_android_v3

import android.util.Log
import androidx.annotation.Keep
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.nullable

/**
 * Every property is nullable and defaults to null, so any key missing from the JSON decodes as
 * null rather than failing.
 */
@Serializable
@Keep
data class CMPConsentModel(
    @SerialName("cmpString")
    val cmpStringBase64Encoded: String? = null,
    @SerialName("addtlConsent")
    val googleAdditionalConsent: String? = null,
    @SerialName("consentstring")
    val consentString: String? = null,
    val gdprApplies: Boolean? = null,
    val googleVendorConsents: Map<String, Boolean>? = null,
    val hasGlobalScope: Boolean? = null,
    val publisherCC: String? = null,
    val regulation: Int? = null,
    val regulationKey: String? = null,
    @SerialName("tcfcompliant")
    val tcfCompliant: Boolean? = null,
    @SerialName("tcfversion")
    val tcfVersion: Int? = null,
    val lastButtonEvent: Int? = null,
    @SerialName("tcfcaversion")
    val tcfcaVersion: Int? = null,
    @SerialName("gppversions")
    val gppVersions: List<String>? = null,
    @SerialName("uspstring")
    val uspString: String? = null,
    val vendorsList: List<Vendor>? = null,
    val purposesList: List<Purpose>? = null,
    val purposeLI: Map<String, Boolean>? = null,
    val vendorLI: Map<String, Boolean>? = null,
    val vendorConsents: Map<String, Boolean>? = null,
    val purposeConsents: Map<String, Boolean>? = null,
    val metadata: List<CmpMetadata>? = null,
    val userChoiceExists: Boolean? = null,
    val purModeActive: Boolean? = null,
    val purModeLoggedIn: Boolean? = null,
    val purModeLogic: Int? = null,
    val consentExists: Boolean? = null,
    @Serializable(with = ConsentModeMapSerializer::class)
    @SerialName("consentmode")
    val consentMode: Map<ConsentType, ConsentModeStatus>? = null,
    val gppdata: GPPData? = null,
) {

    // The ID is lowercased with Locale.ROOT before lookup, so "C1" reads key "c1". A null map
    // gives CHOICE_DOESNT_EXIST, a true value gives GRANTED, and a false or absent key gives
    // DENIED.
    internal fun getStatusForPurpose(id: String): ConsentStatus {
        val normalizedId = id.lowercase(Locale.ROOT)
        return when {
            purposeConsents == null -> ConsentStatus.CHOICE_DOESNT_EXIST
            purposeConsents[normalizedId] == true -> ConsentStatus.GRANTED
            else -> ConsentStatus.DENIED
        }
    }

    // Follows the same lowercase-then-lookup rules as getStatusForPurpose, against vendorConsents.
    internal fun getStatusForVendor(id: String): ConsentStatus {
        val normalizedId = id.lowercase(Locale.ROOT)
        return when {
            vendorConsents == null -> ConsentStatus.CHOICE_DOESNT_EXIST
            vendorConsents[normalizedId] == true -> ConsentStatus.GRANTED
            else -> ConsentStatus.DENIED
        }
    }

    fun hasPurposeConsent(id: String): Boolean {
        return getStatusForPurpose(id).toBoolean()
    }

    fun hasVendorConsent(id: String): Boolean {
        return getStatusForVendor(id).toBoolean()
    }

    // Returns an empty string when no cmpString was decoded.
    fun exportCMPInfo(): String {
        return cmpStringBase64Encoded ?: ""
    }

    // IDs come from purposesList, not from purposeConsents, so a key that exists only in the
    // consent map is not listed here.
    fun getAllPurposesIDs(): List<String> {
        return purposesList?.map { it.id.stringValue } ?: emptyList()
    }

    fun getEnabledPurposesIDs(): List<String> {
        // Only purposes whose stored value is true are enabled; a false value counts as denied.
        return purposeConsents?.filterValues { it }?.keys?.toList() ?: emptyList()
    }

    // This is a set difference: all [1,2,3] minus enabled [2,4] gives [1,3]. An enabled ID that is
    // missing from purposesList is simply dropped.
    fun getDisabledPurposesIDs(): List<String> {
        return getAllPurposesIDs().toSet().minus(getEnabledPurposesIDs().toSet()).toList()
    }

    fun getAllVendorsIDs(): List<String> {
        return vendorsList?.map { it.id.stringValue } ?: emptyList()
    }

    fun getEnabledVendorsIDs(): List<String> {
        return vendorConsents?.filterValues { it }?.keys?.toList() ?: emptyList()
    }

    fun getDisabledVendorsIDs(): List<String> {
        return getAllVendorsIDs().toSet().minus(getEnabledVendorsIDs().toSet()).toList()
    }

    // Only a non-empty consentString counts here; the userChoiceExists field is not consulted.
    fun hasUserChoice(): Boolean {
        return !consentString.isNullOrEmpty()
    }


    companion object {
        private val json = Json {
            // Unknown JSON keys are skipped, so extra fields in the input do not make decoding
            // fail.
            ignoreUnknownKeys = true
        }

        /**
         * Status maps cover only the IDs in vendorsList and purposesList. Null strings become "".
         */
        fun CMPConsentModel.toUserConsentStatus(): UserConsentStatus {
            val status = if (this.hasUserChoice()) UserChoiceStatus.CHOICE_EXISTS else UserChoiceStatus.CHOICE_DOESNT_EXIST

            val vendorStatuses = this.getAllVendorsIDs().associateWith { this.getStatusForVendor(it) }

            val purposeStatuses = this.getAllPurposesIDs().associateWith { this.getStatusForPurpose(it) }

            val tcString = this.consentString ?: ""
            val additionalConsent = this.googleAdditionalConsent ?: ""
            val regulationKey = this.regulationKey ?: ""

            return UserConsentStatus(
                status,
                vendorStatuses,
                purposeStatuses,
                tcString,
                additionalConsent,
                regulationKey
            )
        }

        /**
         * The nullable serializer makes a literal JSON null return null. Any parse error is logged
         * and yields an all-null model instead.
         */
        fun fromJson(jsonString: String): CMPConsentModel? {
            return try {
                json.decodeFromString(CMPConsentModel.serializer().nullable, jsonString)
            } catch (e: Exception) {
                Log.e("CMPConsentModel", "Error parsing JSON: ${e.message}", e)
                CMPConsentModel()
            }
        }

        /**
         * If encoding fails, the error is logged and an empty string is returned.
         */
        fun toJson(consentModel: CMPConsentModel): String {
            return try {
                json.encodeToString(CMPConsentModel.serializer(), consentModel)
            } catch (e: Exception) {
                Log.e("CMPConsentModel", "Error converting to JSON: ${e.message}", e)
                ""
            }
        }
    }
}
