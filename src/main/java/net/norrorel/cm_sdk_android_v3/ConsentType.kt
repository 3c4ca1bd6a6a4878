package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the different types of consent that can be managed.
 */
@Serializable
@Keep
enum class ConsentType {
    /** Consent for analytics storage. */
    @SerialName("analytics_storage") ANALYTICS_STORAGE,
    /** Consent for ad storage. */
    @SerialName("ad_storage") AD_STORAGE,
    /** Consent for ad user data. */
    @SerialName("ad_user_data") AD_USER_DATA,
    /** Consent for ad personalization. */
    @SerialName("ad_personalization") AD_PERSONALIZATION,
}
