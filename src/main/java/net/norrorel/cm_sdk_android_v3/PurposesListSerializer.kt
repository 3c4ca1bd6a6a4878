/*
 * Decodes a JSON list of strings after dropping null entries, so ["a", null, "b"] yields ["a",
 * "b"].
 */
package net.norrorel.cm_sdk_android_v3

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonTransformingSerializer

object PurposesListSerializer : JsonTransformingSerializer<List<String>>(ListSerializer(String.serializer())) {
    override fun transformDeserialize(element: JsonElement): JsonElement {
        return if (element is JsonArray) {
            JsonArray(element.filterNot { it is JsonNull })
        } else {
            // Non-array input passes through unchanged, and the list serializer then accepts or
            // rejects it.
            element
        }
    }
}
