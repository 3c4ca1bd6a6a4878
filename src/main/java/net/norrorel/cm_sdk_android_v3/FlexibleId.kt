package net.norrorel.cm_sdk_android_v3

import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull

/**
 * Sum-type model for an ID that can be either an integer or a string.
 *
 * This sealed class holds either representation and exposes a uniform
 * `stringValue` / `intValue` interface for business logic.
 */
@Serializable
sealed class FlexibleId {
    abstract val stringValue: String
    abstract val intValue: Int?

    @Serializable
    @SerialName("int")
    data class IntId(val value: Int) : FlexibleId() {
        override val stringValue: String = value.toString()
        override val intValue: Int = value
    }

    @Serializable
    @SerialName("string")
    data class StringId(val value: String) : FlexibleId() {
        override val stringValue: String = value
        /**
         * Non-numeric text such as "abc" gives null, while "42" gives 42.
         */
        override val intValue: Int? = value.toIntOrNull()
    }

    companion object {
        fun from(value: JsonElement): FlexibleId = when {
            // The string check must come first, because a quoted "42" also passes intOrNull and
            // would otherwise become IntId.
            value is JsonPrimitive && value.isString -> StringId(value.content)
            // Decimals, booleans, JSON null and numbers outside the Int range fail intOrNull and
            // reach the throw.
            value is JsonPrimitive && value.intOrNull != null -> IntId(value.int)
            else -> throw SerializationException("Invalid ID format")
        }
    }
}
