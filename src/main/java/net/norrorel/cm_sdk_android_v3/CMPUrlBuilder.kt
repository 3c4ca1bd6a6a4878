/*
 * Builds a request URL from a CMPUrlParams value. The domain and id go into a fixed template,
 * common query parameters follow, and then parameters picked by the use case. Each value is
 * URL-encoded and the pairs are joined with ampersands. When a consent string is given, it is
 * appended in a fragment with a time-and-random stamp. The helpers only add pairs to one shared
 * list, so the order of calls fixes the parameter order in the URL.
 */
package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Keep
internal object CMPUrlBuilder {

    /**
     * The template already opens the query with cdid, which is why further parameters are joined
     * after an ampersand rather than a question mark.
     */
    private const val URL_V5 = "https://%s/delivery/appsdk/v3/?cdid=%s"

    fun build(params: CMPUrlParams): String {
        val baseUrl = URL_V5.format(params.domain, params.id)
        val queryParams = mutableListOf<Pair<String, String>>()

        appendCommonParams(queryParams, params)

        // Use cases not listed here fall to the empty else branch and get only the common
        // parameters.
        when (params.useCase) {
            UseCase.VERIFY_CONSENT_ON_INITIALIZE, UseCase.CHECK_CONSENT -> {
                appendCheckConsentParams(queryParams, params)
            }
            UseCase.OPEN_CONSENT -> {
                appendOpenConsentParams(queryParams, params)
            }
            UseCase.PERFORM_DRY_CHECK_CONSENT, UseCase.PERFORM_DRY_CHECK_WITH_CACHE -> {
                appendDryParams(queryParams)
            }
            UseCase.IMPORT_CONSENT -> {
                appendImportParams(queryParams)
            }
            UseCase.ENABLE_CONSENT_PURPOSES -> {
                appendEnablePurposesParams(queryParams, params)
            }
            UseCase.DISABLE_CONSENT_PURPOSES -> {
                appendDisablePurposesParams(queryParams, params)
            }
            UseCase.ENABLE_CONSENT_VENDORS -> {
                appendEnableVendorsParams(queryParams, params)
            }
            UseCase.DISABLE_CONSENT_VENDORS -> {
                appendDisableVendorsParams(queryParams, params)
            }
            UseCase.ACCEPT_ALL_CONSENT -> {
                appendAcceptParams(queryParams)
            }
            UseCase.REJECT_ALL_CONSENT -> {
                appendRejectParams(queryParams)
            }
            else -> {}
        }

        // Only values are encoded; keys are fixed literals. A flag with an empty value renders as,
        // for example, cmpscreen= with nothing after the equals sign.
        val queryString = queryParams.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }

        // The query string is never empty, because appendCommonParams always adds cmpatt, cmpsdk,
        // cmpplatform and cmpdarkmode.
        var finalUrl = "$baseUrl&$queryString"

        // The zt stamp changes on every call, so two builds from equal params yield different
        // fragments.
        params.consent?.let { consent ->
            val randomNumber = dateAndRandomNumberAsString()
            finalUrl += "#cmpimport=${URLEncoder.encode(consent, "UTF-8")}&zt=$randomNumber"
        }

        return finalUrl
    }

    private fun appendCommonParams(queryParams: MutableList<Pair<String, String>>, params: CMPUrlParams) {
        // Spaces become hyphens before encoding, so "My App" is sent as My-App instead of the
        // My+App that URLEncoder would produce.
        params.appName?.let { appName ->
            queryParams.add("appname" to appName.replace(" ", "-"))
        }
        params.language?.let { queryParams.add("cmplang" to it) }
        params.bundleID?.let { queryParams.add("appid" to it) }
        params.idfa?.let { queryParams.add("idfa" to it) }
        // attStatus is always sent, unlike the nullable fields above, which are skipped when null.
        queryParams.add("cmpatt" to params.attStatus.toString())
        if (params.isDebugMode) {
            // Presence-only flag, rendered as cmpdebug=.
            queryParams.add("cmpdebug" to "")
        }
        queryParams.add("cmpsdk" to params.sdkVersion)
        queryParams.add("cmpplatform" to params.platform)
        // The boolean maps to 1 or 0.
        queryParams.add("cmpdarkmode" to if (params.darkMode) "1" else "0")
    }

    /**
     * Shared by the check, verify-on-initialize and open use cases; usedesign is sent only when
     * designId is non-null.
     */
    private fun appendCheckConsentParams(queryParams: MutableList<Pair<String, String>>, params: CMPUrlParams) {
        params.designId?.let { queryParams.add("usedesign" to it.toString()) }
        if (params.jumpToSettingsPage) {
            queryParams.add("cmpscreencustom" to "")
        }
    }

    /**
     * Reuses the check parameters, then adds cmpscreen and, for TV, tvsdk=1.
     */
    private fun appendOpenConsentParams(queryParams: MutableList<Pair<String, String>>, params: CMPUrlParams) {
        appendCheckConsentParams(queryParams, params)
        queryParams.add("cmpscreen" to "")
        if (params.isTV) {
            queryParams.add("tvsdk" to "1")
        }
    }

    /**
     * Dry checks and imports both send only cmpskipcookies=1.
     */
    private fun appendDryParams(queryParams: MutableList<Pair<String, String>>) {
        queryParams.add("cmpskipcookies" to "1")
    }

    private fun appendImportParams(queryParams: MutableList<Pair<String, String>>) {
        queryParams.add("cmpskipcookies" to "1")
    }

    /**
     * Purposes are joined with underscores, so purposes 1 and 3 give cmpsetpurposes=1_3. An empty
     * list still sends the key with an empty value.
     */
    private fun appendEnablePurposesParams(queryParams: MutableList<Pair<String, String>>, params: CMPUrlParams) {
        queryParams.add("cmpsetpurposes" to params.addPurposes.joinToString("_"))
        if (!params.updateVendors) {
            queryParams.add("cmpdontfixpurposes" to "")
        }
        queryParams.add("cmpautoaccept" to "1")
        queryParams.add("cmpscreen" to "")
    }

    /**
     * Same as enabling purposes, except that cmpautoreject replaces cmpautoaccept=1.
     */
    private fun appendDisablePurposesParams(queryParams: MutableList<Pair<String, String>>, params: CMPUrlParams) {
        queryParams.add("cmpsetpurposes" to params.addPurposes.joinToString("_"))
        if (!params.updateVendors) {
            queryParams.add("cmpdontfixpurposes" to "")
        }
        queryParams.add("cmpautoreject" to "")
        queryParams.add("cmpscreen" to "")
    }

    /**
     * Unlike the purpose helpers, an empty vendor list adds nothing, leaving only the common
     * parameters.
     */
    private fun appendEnableVendorsParams(queryParams: MutableList<Pair<String, String>>, params: CMPUrlParams) {
        if (params.addVendors.isNotEmpty()) {
            queryParams.add("cmpsetvendors" to params.addVendors.joinToString("_"))
            queryParams.add("cmpautoaccept" to "1")
            queryParams.add("cmpscreen" to "")
        }
    }

    /**
     * With vendors present, builds the same pairs as enabling, with cmpautoreject in place of
     * cmpautoaccept=1.
     */
    private fun appendDisableVendorsParams(queryParams: MutableList<Pair<String, String>>, params: CMPUrlParams) {
        if (params.addVendors.isNotEmpty()) {
            queryParams.add("cmpsetvendors" to params.addVendors.joinToString("_"))
            queryParams.add("cmpautoreject" to "")
            queryParams.add("cmpscreen" to "")
        }
    }

    private fun appendAcceptParams(queryParams: MutableList<Pair<String, String>>) {
        queryParams.add("cmpautoaccept" to "1")
        queryParams.add("cmpscreen" to "")
    }

    private fun appendRejectParams(queryParams: MutableList<Pair<String, String>>) {
        queryParams.add("cmpautoreject" to "")
        queryParams.add("cmpscreen" to "")
    }

    /**
     * The date part is 14 digits in the device's default time zone. Locale.US keeps the digits
     * ASCII. The random part is zero-padded to four digits, for example 42 becomes 0042, giving 18
     * characters in all.
     */
    private fun dateAndRandomNumberAsString(): String {
        val dateFormat = SimpleDateFormat("ddMMyyyyHHmmss", Locale.US)
        val dateString = dateFormat.format(Date())
        val randomNumber = (0..9999).random()
        return "%s%04d".format(dateString, randomNumber)
    }
}
