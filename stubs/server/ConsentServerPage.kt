// Stand-in for the consent server's page (test class path only). Robolectric's WebView loads
// nothing and runs no script, and the consent server can't be reached, so this shadow of
// android.webkit.WebView plays the page that the server would serve for the URL CMPUrlBuilder
// built: page start and finish through the WebViewClient, the injected hooks accepted only when
// they forward to AndroidSDK.postMessage, then 'open', 'consent' or 'error', decided from the
// URL's query and its #cmpimport fragment. Purposes and vendors come from consent-catalog.json;
// the consent string is this page's own encoding of the granted ids. Registered in
// src/test/resources/robolectric.properties.
package stubs.server

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ConsentServerPage : ShadowWebView() {

    @RealObject
    private lateinit var view: WebView

    /** The URL of the page now loaded, and whether its script has run. */
    private var pageUrl: String? = null
    private var played = false
    private var forwardsErrors = false

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        pageUrl = url
        played = false
        onMainLooper {
            val client = webViewClient ?: return@onMainLooper
            client.onPageStarted(view, url, null)
            if (URI(url).host.orEmpty().endsWith(".invalid")) {
                pageUrl = null
                client.onReceivedError(view, request(url), object : WebResourceError() {
                    override fun getErrorCode() = -2
                    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
                })
            }
            client.onPageFinished(view, url)
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val definesHooks = SEND_STATUS_HOOK.containsMatchIn(script) && SHOW_LAYER_HOOK.containsMatchIn(script)
        forwardsErrors = ERROR_HOOK.containsMatchIn(script)
        onMainLooper {
            // An IIFE that returns nothing evaluates to undefined, which reaches Java as "null".
            callback?.onReceiveValue(if (definesHooks) "null" else "\"ReferenceError: AndroidSDK is not defined\"")
            if (definesHooks && !played) {
                played = true
                play()
            }
        }
    }

    /** The page's own script, run once the SDK's hooks exist. */
    private fun play() {
        val url = pageUrl ?: return
        val uri = URI(url)
        if (!uri.path.orEmpty().startsWith(CONSENT_PATH)) return
        val query = parameters(uri.rawQuery)
        val imported = parameters(uri.rawFragment)["cmpimport"]?.let { Choice.decode(it) }
        when {
            query["cdid"].isNullOrEmpty() -> scriptError(url, "Uncaught ReferenceError: cdid is not defined")
            "cmpautoaccept" in query || "cmpautoreject" in query -> {
                val purposes = query["cmpsetpurposes"]?.split("_")?.filter { it.isNotEmpty() }
                val vendors = query["cmpsetvendors"]?.split("_")?.filter { it.isNotEmpty() }
                val all = purposes == null && vendors == null
                val choice = (imported ?: Choice(emptySet(), emptySet())).set(
                    if (all) catalog.purposeIds else purposes.orEmpty(),
                    if (all) catalog.vendorIds else vendors.orEmpty(),
                    granted = "cmpautoaccept" in query
                )
                sendStatus(choice)
            }
            "cmpscreen" in query -> showConsentLayer()
            imported != null -> sendStatus(imported)
            else -> showConsentLayer()
        }
    }

    private fun showConsentLayer() {
        shownLayer = this
        postMessage("open", "true")
    }

    /** What window.cmpToSDK_sendStatus(consent, jsonObject) does with the page's choice. */
    private fun sendStatus(choice: Choice) {
        if (shownLayer === this) shownLayer = null
        val consent = choice.encode()
        val jsonObject = JsonObject(catalog.consentJson(choice) + ("cmpString" to JsonPrimitive(consent)))
        postMessage("consent", jsonObject.toString())
    }

    /** What the injected window.onerror forwards for an uncaught error of the page. */
    private fun scriptError(url: String, message: String) {
        if (!forwardsErrors) return
        val error = buildJsonObject {
            put("message", message)
            put("source", url)
            put("lineno", 1)
            put("colno", 1)
            put("error", message.removePrefix("Uncaught "))
        }
        postMessage("error", error.toString())
    }

    private fun postMessage(type: String, message: String) {
        val bridge = getJavascriptInterface("AndroidSDK") ?: return
        bridge.javaClass.getMethod("postMessage", String::class.java, String::class.java)
            .invoke(bridge, type, message)
    }

    /** The ids granted in a choice, and this page's consent string for them. */
    private data class Choice(val purposes: Set<String>, val vendors: Set<String>) {

        fun set(purposeIds: List<String>, vendorIds: List<String>, granted: Boolean) = Choice(
            if (granted) purposes + purposeIds else purposes - purposeIds.toSet(),
            if (granted) vendors + vendorIds else vendors - vendorIds.toSet()
        )

        fun encode(): String = Base64.getEncoder().encodeToString(
            "purposes=${purposes.joinToString(",")};vendors=${vendors.joinToString(",")}".toByteArray()
        )

        companion object {
            /** Null for a string that this page did not make or that names unknown ids. */
            fun decode(cmpString: String): Choice? = try {
                val fields = String(Base64.getDecoder().decode(cmpString)).split(";").associate {
                    it.substringBefore("=") to it.substringAfter("=").split(",").filter { id -> id.isNotEmpty() }.toSet()
                }
                val purposes = fields.getValue("purposes")
                val vendors = fields.getValue("vendors")
                if (catalog.purposeIds.containsAll(purposes) && catalog.vendorIds.containsAll(vendors)) {
                    Choice(purposes, vendors)
                } else null
            } catch (e: Exception) {
                null
            }
        }
    }

    /** The purposes and vendors that this server asks consent for. */
    private class Catalog(private val data: JsonObject) {
        val purposes = data.getValue("purposes").jsonArray.map { it.jsonObject }
        val vendors = data.getValue("vendors").jsonArray.map { it.jsonObject }
        val purposeIds = purposes.map { it.id() }
        val vendorIds = vendors.map { it.id() }

        private fun JsonObject.id() = getValue("id").jsonPrimitive.content

        private fun bits(ids: List<String>, granted: Set<String>) =
            ids.joinToString("") { if (it in granted) "1" else "0" }

        fun consentJson(choice: Choice): JsonObject = buildJsonObject {
            val purposeBits = bits(purposeIds, choice.purposes)
            put("consentstring", "TC1.$purposeBits.${bits(vendorIds, choice.vendors)}")
            putJsonArray("purposesList") {
                purposes.forEach { add(JsonObject(it.filterKeys { key -> key == "id" || key == "name" })) }
            }
            put("vendorsList", JsonArray(vendors))
            putJsonObject("purposeConsents") { purposeIds.filter { it in choice.purposes }.forEach { put(it, true) } }
            putJsonObject("vendorConsents") { vendorIds.filter { it in choice.vendors }.forEach { put(it, true) } }
            putJsonObject("consentmode") {
                // A consent type is granted when a granted purpose covers it.
                purposes.flatMap { purpose -> purpose.getValue("consentMode").jsonArray.map { it.jsonPrimitive.content to purpose.id() } }
                    .groupBy({ it.first }, { it.second })
                    .forEach { (type, ids) -> put(type, if (ids.any { it in choice.purposes }) "granted" else "denied") }
            }
            putJsonArray("metadata") {
                add(buildJsonObject {
                    put("name", "IABTCF_gdprApplies")
                    put("type", "int")
                    put("value", data.getValue("gdprApplies").jsonPrimitive.int)
                })
                add(buildJsonObject {
                    put("name", "IABTCF_PurposeConsents")
                    put("type", "string")
                    put("value", purposeBits)
                })
            }
            put("regulationKey", data.getValue("regulationKey"))
            putJsonObject("gppdata") { put("gppString", "TC1.$purposeBits") }
        }
    }

    companion object {
        private const val CONSENT_PATH = "/delivery/appsdk/"
        private val SEND_STATUS_HOOK = Regex(
            """window\.cmpToSDK_sendStatus\s*=\s*function\s*\(\s*\w+\s*,\s*\w+\s*\)\s*\{[^}]*\.cmpString\s*=[^}]*AndroidSDK\.postMessage\(\s*'consent'"""
        )
        private val SHOW_LAYER_HOOK = Regex(
            """window\.cmpToSDK_showConsentLayer\s*=\s*function\s*\(\s*\)\s*\{\s*AndroidSDK\.postMessage\(\s*'open'"""
        )
        private val ERROR_HOOK = Regex("""window\.onerror\s*=\s*function[^{]*\{\s*AndroidSDK\.postMessage\(\s*'error'""")

        private val catalog by lazy {
            val text = ConsentServerPage::class.java.getResource("/consent-catalog.json")!!.readText()
            Catalog(Json.parseToJsonElement(text).jsonObject)
        }

        /** The page that last asked the SDK to show its consent layer, until it sends a status. */
        private var shownLayer: ConsentServerPage? = null

        /** The user accepts everything in the consent layer that is showing. */
        @JvmStatic
        fun acceptAll() = layer().sendStatus(Choice(catalog.purposeIds.toSet(), catalog.vendorIds.toSet()))

        /** The user rejects everything in the consent layer that is showing. */
        @JvmStatic
        fun rejectAll() = layer().sendStatus(Choice(emptySet(), emptySet()))

        /** The user clicks a link in the consent layer; the WebView follows it unless the client takes it. */
        @JvmStatic
        fun clickLink(url: String) {
            val page = layer()
            if (page.webViewClient?.shouldOverrideUrlLoading(page.view, request(url)) != true) {
                page.view.loadUrl(url)
            }
        }

        private fun layer() = checkNotNull(shownLayer) { "No consent layer is showing" }

        private fun onMainLooper(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }

        private fun parameters(raw: String?): Map<String, String> = raw.orEmpty().split("&")
            .filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

        private fun request(url: String) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    }
}
