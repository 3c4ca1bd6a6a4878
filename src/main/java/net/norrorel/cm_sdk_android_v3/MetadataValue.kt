/*
 * Turns an arbitrary JSON value into one of two metadata cases, text or integer. Each case exposes
 * both a string form and, where one exists, an integer form. The companion's from() picks the case
 * by testing JSON kinds in a fixed order, with a final fallback to an empty string.
 */
package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull

/**
 * Represents a metadata value.
 *
 * Metadata values may either contain `String` or `Int`.
 */
@Serializable
@Keep
sealed class MetadataValue {
    /**
     * Both cases always produce a string form; only IntValue guarantees a non-null integer form.
     */
    abstract val stringValue: String
    abstract val intValue: Int?

    /** A string metadata value. */
    @Serializable
    @SerialName("string")
    data class StringValue(val value: String): MetadataValue() {

        override val stringValue: String = this.value

        // Parsed once at construction: "42" gives 42, while "4.5" or "abc" give null.
        override val intValue: Int? = value.toIntOrNull()

    }

    /** A number metadata value. */
    @Serializable
    @SerialName("int")
    data class IntValue(val value: Int): MetadataValue() {

        override val stringValue: String = this.value.toString()

        override val intValue: Int = value

    }

    companion object {
        /**
         * Decodes a generic `JsonElement` into a `MetadataValue`.
         * @param value a generic `JsonElement` value to decode
         */
        fun from(value: JsonElement): MetadataValue {
            return try {
                when {
                    // The string test comes first, so a quoted "7" stays a StringValue rather than
                    // becoming IntValue(7).
                    value is JsonPrimitive && value.isString ->
                        StringValue(value.content)
                    value is JsonPrimitive && value.intOrNull != null ->
                        IntValue(value.int)
                    // Fractions truncate toward zero: 3.9 gives IntValue(3) and -2.7 gives -2.
                    value is JsonPrimitive && value.doubleOrNull != null ->
                        IntValue(value.double.toInt())
                    // A JSON boolean is kept as text, so true becomes StringValue("true").
                    value is JsonPrimitive && value.booleanOrNull != null ->
                        StringValue(value.boolean.toString())
                    // JSON null fails every earlier test and maps to an empty string; objects and
                    // arrays reach the else branch as their JSON text.
                    value is JsonNull ->
                        StringValue("")
                    else ->
                        StringValue(value.toString())
                }
            } catch (e: Exception) {
                // Any exception during decoding yields an empty string value instead of
                // propagating.
                StringValue("")
            }
        }
    }

}
