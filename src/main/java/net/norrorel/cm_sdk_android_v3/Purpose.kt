/*
 * Serializable pair of a purpose name and an id decoded through FlexibleIdSerializer.
 */
package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class Purpose (
    @Serializable(with = FlexibleIdSerializer::class)
    val id: FlexibleId,

    val name: String
)
