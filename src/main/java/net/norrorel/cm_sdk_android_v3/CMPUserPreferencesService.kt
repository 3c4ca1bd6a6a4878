/*
 * Declares storing and reading consent JSON and string, resetting them, and reading saved metadata
 * by key.
 */
package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep

@Keep
interface CMPUserPreferencesService {
    fun saveConsentData(json: String, consentString: String)
    fun getConsentData(): Pair<String?, String?>
    fun resetConsentManagementData()
    fun getMetadataValue(key: String): Any?
}
