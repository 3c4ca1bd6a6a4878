package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep

/**
 * Represents different use cases for interacting with the SDK.
 *
 * @property VERIFY_CONSENT_ON_INITIALIZE Verifies consent during SDK initialization.
 * @property OPEN_CONSENT Opens the consent tool.
 * @property CHECK_CONSENT Checks the current user consent status.
 * @property PERFORM_DRY_CHECK_CONSENT Simulates a consent check.
 * @property PERFORM_DRY_CHECK_WITH_CACHE Simulates a consent check using cached data.
 * @property IMPORT_CONSENT Imports user consent settings.
 * @property ENABLE_CONSENT_PURPOSES Enables specific consent purposes.
 * @property DISABLE_CONSENT_PURPOSES Disables specific consent purposes.
 * @property ENABLE_CONSENT_VENDORS Enables specific consent vendors.
 * @property DISABLE_CONSENT_VENDORS Disables specific consent vendors.
 * @property ACCEPT_ALL_CONSENT Accepts all consent options.
 * @property REJECT_ALL_CONSENT Rejects all consent options.
 * @property RESET_CONSENT_SETTINGS Resets all consent settings.
 */
@Keep
enum class UseCase {
    VERIFY_CONSENT_ON_INITIALIZE,
    OPEN_CONSENT,
    CHECK_CONSENT,
    PERFORM_DRY_CHECK_CONSENT,
    PERFORM_DRY_CHECK_WITH_CACHE,
    IMPORT_CONSENT,
    ENABLE_CONSENT_PURPOSES,
    DISABLE_CONSENT_PURPOSES,
    ENABLE_CONSENT_VENDORS,
    DISABLE_CONSENT_VENDORS,
    ACCEPT_ALL_CONSENT,
    REJECT_ALL_CONSENT,
    RESET_CONSENT_SETTINGS
}
