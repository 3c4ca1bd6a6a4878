/*
 * Keeps consent data in the app's default SharedPreferences. The raw JSON and the consent string
 * are stored under two fixed keys, and each accepted item of the JSON's metadata array is stored
 * under its own name. getMetadataValue reads such entries back by trying int, then string, then
 * boolean. Every method catches exceptions and logs them instead of throwing, returning null
 * values where a result is expected.
 */
package net.norrorel.cm_sdk_android_v3

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import androidx.annotation.Keep
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Keep
class CMPUserPreferencesServiceImpl(context: Context) : CMPUserPreferencesService {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    companion object {
        private const val KEY_CONSENT_JSON = "consentJson"
        private const val KEY_CONSENT_STRING = "consentString"
    }

    override fun saveConsentData(json: String, consentString: String) {
        // Parsing and every put happen before editor.apply(), so invalid JSON, a non-object root,
        // or a metadata item that is not an object writes nothing at all, not even the consent
        // string.
        try {
            // Parse the JSON content
            val jsonObject = Json.parseToJsonElement(json).jsonObject

            // Save main consent data
            val editor = prefs.edit().apply {
                // The JSON is stored exactly as received, not re-serialized.
                putString(KEY_CONSENT_JSON, json)
                putString(KEY_CONSENT_STRING, consentString)

                // Extract and save metadata if present
                (jsonObject["metadata"] as? JsonArray)?.forEach { metadataItem ->
                    val metadata = metadataItem.jsonObject
                    // jsonPrimitive throws when name or type is an object or array, which aborts
                    // the whole save through the outer catch.
                    val name = metadata["name"]?.jsonPrimitive?.content
                    val type = metadata["type"]?.jsonPrimitive?.content
                    val value = metadata["value"] as? JsonPrimitive

                    // Items without a name, with a type other than int or string, with a value that
                    // is an object or array, or with an int value that does not parse, are ignored.
                    // A null metadata field saves no metadata.
                    if (name != null) {
                        // intOrNull parses the primitive's content, so both 5 and the quoted "5"
                        // are stored as Int 5, while "abc" is skipped.
                        when (type) {
                            "int" -> value?.intOrNull?.let { putInt(name, it) }
                            "string" -> value?.content?.let { putString(name, it) }
                        }
                    }
                }
            }

            // apply() updates memory at once and writes to disk in the background, so the success
            // log means the edits were queued.
            editor.apply()
            Log.d("CMPUserPrefsService", "Consent data saved successfully")
        } catch (e: Exception) {
            Log.e("CMPUserPrefsService", "Error saving consent data", e)
        }
    }

    override fun getConsentData(): Pair<String?, String?> {
        return try {
            // Each element is null when its key was never saved; the order is JSON first, then
            // consent string.
            val consentJson = prefs.getString(KEY_CONSENT_JSON, null)
            val consentString = prefs.getString(KEY_CONSENT_STRING, null)
            Pair(consentJson, consentString)
        } catch (e: Exception) {
            Log.e("CMPUserPrefsService", "Error retrieving consent data", e)
            Pair(null, null)
        }
    }

    override fun getMetadataValue(key: String): Any? {
        return try {
            if (prefs.contains(key)) {
                // Try Int first
                try {
                    // getInt throws ClassCastException when the stored value is not an Int, which
                    // moves the lookup on to the next type.
                    prefs.getInt(key, -1).takeIf { prefs.contains(key) }
                } catch (e: ClassCastException) {
                    // Then String
                    try {
                        prefs.getString(key, null)
                    } catch (e: ClassCastException) {
                        // Finally Boolean (though rare for metadata)
                        try {
                            // Values stored as other types, such as long or float, fail all three
                            // reads and give null.
                            prefs.getBoolean(key, false).takeIf { prefs.contains(key) }
                        } catch (e: ClassCastException) {
                            null
                        }
                    }
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("CMPUserPrefsService", "Error retrieving metadata value for key: $key", e)
            null
        }
    }

    override fun resetConsentManagementData() {
        try {
            // clear() removes every key in the default preferences file, including keys this class
            // never wrote.
            prefs.edit().clear().apply()
            Log.d("CMPUserPrefsService", "Consent data cleared successfully")
        } catch (e: Exception) {
            Log.e("CMPUserPrefsService", "Error clearing consent data", e)
        }
    }
}
