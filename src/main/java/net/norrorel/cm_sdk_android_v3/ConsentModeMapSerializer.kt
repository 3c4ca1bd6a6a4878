/*
 * Turns a map from ConsentType to ConsentModeStatus into a JSON object and back, and works only
 * with the JSON format. Reading matches each key loosely to a type and each value to a status, and
 * drops entries it cannot map. Writing emits every pair under the enums' serial names.
 */
package net.norrorel.cm_sdk_android_v3

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

internal object ConsentModeMapSerializer: KSerializer<Map<ConsentType, ConsentModeStatus>> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ConsentModeMap")

    override fun deserialize(decoder: Decoder): Map<ConsentType, ConsentModeStatus> {
        // Only a JsonDecoder can hand over the whole object as a tree, so any other format fails
        // here.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("ConsentModeMapSerializer can only be used with JSON")

        val jsonElement = jsonDecoder.decodeJsonElement()
        val jsonObject = jsonElement as? JsonObject
            ?: throw SerializationException("Expected JSON object")
        return jsonObject.entries.mapNotNull { (key, value) ->
            try {
                // Keys match case-insensitively with underscores removed, so "ad_storage",
                // "AD_STORAGE" and "adstorage" all give AD_STORAGE; an unknown key returns null
                // and its entry is dropped.
                val consentType = ConsentType.entries.firstOrNull { it.name.equals(key, ignoreCase = true) || it.name.replace("_", "").equals(key.replace("_", ""), ignoreCase = true) } ?: return@mapNotNull null
                // Any other text, e.g. "unknown", becomes DENIED; a non-primitive value throws and
                // is caught below, which skips that entry.
                val consentStatus = when (value.jsonPrimitive.content.lowercase()) {
                    "granted" -> ConsentModeStatus.GRANTED
                    "denied" -> ConsentModeStatus.DENIED
                    else -> ConsentModeStatus.DENIED
                }
                // If two keys resolve to the same type, toMap keeps the later pair.
                consentType to consentStatus
            } catch (e: Exception) {
                null // Skip invalid mappings
            }
        }.toMap()
    }

    override fun serialize(
        encoder: Encoder,
        value: Map<ConsentType, ConsentModeStatus>
    ) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("ConsentModeMapSerializer can only be used with JSON")
        // Each type and status is written under its serial name, e.g. "ad_storage": "granted".
        jsonEncoder.encodeJsonElement(JsonObject(value.entries.associate { (type, status) ->
            ConsentType.serializer().descriptor.getElementName(type.ordinal) to
                JsonPrimitive(ConsentModeStatus.serializer().descriptor.getElementName(status.ordinal))
        }))
    }
}
