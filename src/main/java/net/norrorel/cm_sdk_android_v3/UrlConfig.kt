package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep

/**
 * Data class, so equality and copy cover all four fields.
 */
@Keep
data class UrlConfig (
    val id: String, // The unique identifier for the configuration.
    val domain: String, // The domain associated with the configuration.
    val language: String, // The language code for the configuration. Example: "en" for English.
    val appName: String // The name of the application. Example: "Demo".
)
