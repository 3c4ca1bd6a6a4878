package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep

/**
 * Represents the parameters used to construct a CMP URL for consent management configuration.
 *
 * This data class holds the CMP identifier, domain, use case, application metadata
 * and various options for the consent interface.
 *
 * All optional parameters have defaults and can be customized through the constructor
 * or through the [apply] method.
 *
 * @property id The CMP identifier.
 * @property domain The CMP domain.
 * @property useCase The use case for this set of parameters.
 * @property consent Optional consent string.
 * @property language Optional language code for the CMP interface.
 * @property appName The application name.
 * @property packageName The Android package name of the application.
 * @property bundleID The bundle identifier.
 * @property idfa The advertising identifier (IDFA).
 * @property isDebugMode Whether debug mode is enabled.
 * @property designId The identifier of the design to use for the CMP interface.
 * @property isTV Whether this configuration is for a TV environment.
 * @property jumpToSettingsPage Whether to go directly to the settings page.
 * @property forceOpen Whether to force the UI open.
 * @property acceptAll Whether to accept all purposes and vendors.
 * @property rejectAll Whether to reject all purposes and vendors.
 * @property addPurposes Purpose IDs to add.
 * @property addVendors Vendor IDs to add.
 * @property updateVendors Whether to update vendors.
 * @property attStatus The App Tracking Transparency status.
 * @property skipCookies Whether to skip cookies.
 * @property sdkVersion The SDK version, [SDK_VERSION] by default.
 * @property platform The platform identifier, "Android" by default.
 * @property darkMode Whether to use dark mode styling for the CMP interface.
 */
@Keep
data class CMPUrlParams(
    val id: String,
    val domain: String,
    val useCase: UseCase,
    var consent: String? = null,
    var language: String? = null,
    var appName: String? = null,
    var packageName: String? = null,
    var bundleID: String? = null,
    var idfa: String? = null,
    var isDebugMode: Boolean = false,
    var designId: Int? = null,
    var isTV: Boolean = false,
    var jumpToSettingsPage: Boolean = false,
    var forceOpen: Boolean = false,
    var acceptAll: Boolean = false,
    var rejectAll: Boolean = false,
    var addPurposes: List<String> = emptyList(),
    var addVendors: List<String> = emptyList(),
    var updateVendors: Boolean = false,
    var attStatus: Int = 0,
    var skipCookies: Boolean = false,
    var sdkVersion: String = SDK_VERSION,
    var platform: String = "Android",
    var darkMode: Boolean = false
) {

    /**
     * Companion object containing constants for CMPUrlParams.
     */
    companion object {
        /**
         * The current version of the consentmanager Android SDK,
         * used as the default for [sdkVersion].
         */
        private const val SDK_VERSION = "3.2.2"
    }

    /**
     * Applies configuration parameters from a map to update the object's properties.
     *
     * Keys correspond to property names; values are read with safe casts.
     *
     * Supported parameter keys include:
     * - `consent`: String
     * - `language`: String
     * - `appName`: String
     * - `packageName`: String
     * - `isDebugMode`: Boolean
     * - `designId`: Int
     * - `isTV`: Boolean
     * - `jumpToSettings`: Boolean
     * - `forceOpen`: Boolean
     * - `acceptAll`: Boolean
     * - `rejectAll`: Boolean
     * - `addPurposes`: List<String>
     * - `addVendors`: List<String>
     * - `updateVendors`: Boolean
     * - `sdkVersion`: String
     * - `platform`: String
     * - `darkMode`: Boolean
     *
     * If a value is of an incompatible type, the property is set to null, false,
     * an empty list or its default value. Unknown keys are ignored.
     *
     * @param params A map containing the parameters to apply. Keys correspond to property names
     *               and values must match the expected property types.
     */
    @Keep
    fun apply(params: Map<String, Any?>) {
        // Only keys present in the map change a property; absent keys leave it as it is, so a map
        // holding just "darkMode" changes nothing else. A present key whose value is null or of
        // another type resets the property to its default rather than keeping its current value.
        // For example, "isTV" mapped to the string "true" sets isTV to false. The key
        // "jumpToSettings" writes jumpToSettingsPage, so the property name itself is ignored as a
        // key, as are id, domain, useCase, bundleID, idfa, attStatus and skipCookies. The
        // "designId" value must already be an Int, so 5L or 5.0 gives null. The list casts check
        // only that the value is a List, because element types are erased at runtime. The map is
        // changed in place, and since these vars take part in the data class equals and hashCode,
        // both results change after this call.
        params.forEach { (key, value) ->
            when (key) {
                "consent" -> this.consent = value as? String
                "language" -> this.language = value as? String
                "appName" -> this.appName = value as? String
                "packageName" -> this.packageName = value as? String
                "isDebugMode" -> this.isDebugMode = value as? Boolean ?: false
                "designId" -> this.designId = value as? Int
                "isTV" -> this.isTV = value as? Boolean ?: false
                "jumpToSettings" -> this.jumpToSettingsPage = value as? Boolean ?: false
                "forceOpen" -> this.forceOpen = value as? Boolean ?: false
                "acceptAll" -> this.acceptAll = value as? Boolean ?: false
                "rejectAll" -> this.rejectAll = value as? Boolean ?: false
                "addPurposes" -> this.addPurposes = value as? List<String> ?: emptyList()
                "addVendors" -> this.addVendors = value as? List<String> ?: emptyList()
                "updateVendors" -> this.updateVendors = value as? Boolean ?: false
                "sdkVersion" -> this.sdkVersion = value as? String ?: SDK_VERSION
                "platform" -> this.platform = value as? String ?: "Android"
                "darkMode" -> this.darkMode = value as? Boolean ?: false
            }
        }
    }
}
