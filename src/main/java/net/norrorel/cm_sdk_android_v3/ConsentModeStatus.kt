package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status of consent for a particular consent type.
 */
@Serializable
@Keep
enum class ConsentModeStatus {
    /** Consent is granted for this type. */
    @SerialName("granted") GRANTED,
    /** Consent is denied for this type. */
    @SerialName("denied") DENIED
}
