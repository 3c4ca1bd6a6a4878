package net.norrorel.cm_sdk_android_v3

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * A `KSerializer` for `MetadataValue` that wraps raw JSON values into the type-tagged form
 * expected by the sealed class serializer.
 */
object MetadataValueSerializer : JsonTransformingSerializer<MetadataValue>(MetadataValue.serializer()) {
    override fun transformDeserialize(element: JsonElement): JsonElement {
        return try {
            JsonObject(mapOf(
                "type" to JsonPrimitive(
                    when {
                        element is JsonPrimitive && element.isString ->
                            "string"
                        element is JsonPrimitive && element.intOrNull != null ->
                            "int"
                        // Non-integral numbers are tagged int too; their value is truncated below,
                        // so 2.7 is sent as 2.
                        element is JsonPrimitive && element.doubleOrNull != null ->
                            "int"
                        element is JsonNull ->
                            "string"
                        else ->
                            "string"
                    }
                ),
                "value" to when {
                    element is JsonPrimitive && !element.isString && element.doubleOrNull != null ->
                        JsonPrimitive(element.double.toInt())
                    element is JsonNull ->
                        JsonPrimitive("")
                    // Everything else is tagged string, so it is sent as text, as MetadataValue.from
                    // does: true gives "true", an object or array its JSON text.
                    else ->
                        JsonPrimitive(if (element is JsonPrimitive) element.content else element.toString())
                }
            ))
        } catch (e: Exception) {
            // On failure the result decodes as an empty string, as MetadataValue.from does.
            JsonObject(mapOf(
                "type" to JsonPrimitive("string"),
                "value" to JsonPrimitive("")
            ))
        }
    }

    /**
     * Unwraps the type-tagged form back to the raw value, so written JSON reads back.
     */
    override fun transformSerialize(element: JsonElement): JsonElement = element.jsonObject.getValue("value")
}
