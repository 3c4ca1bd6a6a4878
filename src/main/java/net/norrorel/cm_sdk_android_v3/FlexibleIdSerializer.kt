package net.norrorel.cm_sdk_android_v3

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * JSON-serializer that automatically handles numeric or string IDs.
 * It converts the raw JSON into the matching [FlexibleId] implementation
 * based on the underlying JSON type.
 */
object FlexibleIdSerializer : JsonTransformingSerializer<FlexibleId>(FlexibleId.serializer()) {
    /**
     * Wraps the bare primitive as {"type": ..., "value": ...} under the default "type"
     * discriminator so the polymorphic serializer can pick a subclass; 7 becomes
     * {"type":"int","value":7}.
     */
    override fun transformDeserialize(element: JsonElement): JsonElement {
        // Determine the discriminator based on the primitive type.
        val discriminatorValue = when {
            // Checked before intOrNull so quoted digits stay "string"; these values must match the
            // subclasses' @SerialName tags.
            element is JsonPrimitive && element.isString -> "string"
            element is JsonPrimitive && element.intOrNull != null -> "int"
            else -> throw SerializationException("Invalid ID format")
        }

        // Rebuild the JSON structure expected by Kotlin-Serialization
        return JsonObject(
            mapOf(
                "type" to JsonPrimitive(discriminatorValue),
                "value" to element
            )
        )
    }

    /**
     * Unwraps {"type": ..., "value": ...} back to the bare primitive, so written JSON reads back.
     */
    override fun transformSerialize(element: JsonElement): JsonElement = element.jsonObject.getValue("value")
}
