/*
 * Drives the consent layer from end to end through CMPManager and the scripted page. The tests
 * cover opening with and without stored consent, failing without an activity, saving the user's
 * choice, forcing the layer open, link clicks, and page and script errors. Each test builds a
 * manager bound to a new activity, calls it through await or a Main-dispatcher coroutine, and then
 * reads the showing dialog's WebView and the RecordingDelegate's events. Calls finish only once
 * idleMain runs the queued main-looper work, so every check follows an await or an idleMain.
 */
package net.norrorel.cm_sdk_android_v3

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ConsentServerPage

/** Jobs 1, 2, 3, 13 and 14: the consent layer and what the page reports. */
@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {

    /**
     * JUnit makes a new instance for each test, so recorded events never carry over between tests.
     */
    private val delegate = RecordingDelegate()

    @Test
    fun checkAndOpenWithoutConsentShowsTheLayer() {
        val manager = managerWithActivity(delegate)

        val result = await<Unit> { manager.checkAndOpen(false, it) }

        assertTrue(result.isSuccess)
        val webView = shownWebView()!!
        // Without forcing, the loaded URL carries no cmpscreencustom parameter; forceOpen(true)
        // adds it, as a later test shows.
        assertFalse(webView.lastLoadedUrl().contains("cmpscreencustom"))
        assertTrue("show" in delegate.events)
        // Opening the layer stores nothing, so the status still has no choice.
        assertEquals(UserChoiceStatus.CHOICE_DOESNT_EXIST, manager.getUserStatus().hasUserChoice)
    }

    @Test
    fun checkAndOpenWithStoredConsentShowsNoLayer() {
        val manager = managerWithActivity(delegate)
        await<Unit> { manager.acceptAll(it) }
        var result: Result<Unit>? = null

        // The suspending overload returns the Result directly, so it runs in a Main coroutine that
        // idleMain finishes.
        CoroutineScope(Dispatchers.Main).launch { result = manager.checkAndOpen(false) }
        idleMain()

        assertTrue(result!!.isSuccess)
        assertNull(shownWebView())
        assertFalse("show" in delegate.events)
        // The exact event order is two consents and a close, with no show, because the stored
        // choice lets checkAndOpen finish without the layer.
        assertEquals(listOf("consent", "consent", "close"), delegate.events)
    }

    @Test
    fun checkOrOpenWithoutActivityFailsWithIllegalState() {
        val manager = freshManager(delegate)

        // Every entry point that would open the layer fails with IllegalStateException when no
        // activity was set, and none of them reaches the delegate.
        assertTrue(await<Unit> { manager.checkAndOpen(false, it) }.exceptionOrNull() is IllegalStateException)
        assertTrue(await<Unit> { manager.forceOpen(false, it) }.exceptionOrNull() is IllegalStateException)
        @Suppress("DEPRECATION")
        assertTrue(await<Unit> { manager.checkWithServerAndOpenIfNecessary(it) }.exceptionOrNull() is IllegalStateException)
        @Suppress("DEPRECATION")
        assertTrue(await<Unit> { manager.openConsentLayer(it) }.exceptionOrNull() is IllegalStateException)
        assertEquals(emptyList<String>(), delegate.events)
    }

    @Test
    fun aCompletionCanStartTheNextCall() {
        val manager = managerWithActivity(delegate)
        var rejected: Result<Unit>? = null
        // One call's completion starts the next; the nested rejectAll must still run and succeed
        // once the looper is idled.
        manager.checkAndOpen(false) { manager.rejectAll { rejected = it } }
        idleMain()
        assertTrue(rejected!!.isSuccess)

        var retried: Result<Unit>? = null
        // The pause fails the still-pending acceptAll, and its completion at once starts a second
        // one. A non-null retried proves the first call failed, and its success proves that a call
        // made from a failed completion still runs.
        manager.acceptAll { if (it.isFailure) manager.acceptAll { retried = it } }
        manager.onApplicationPause()
        idleMain()
        assertTrue(retried!!.isSuccess)
    }

    @Test
    fun theUsersChoiceIsSavedReportedAndClosesTheLayer() {
        val manager = managerWithActivity(delegate)
        @Suppress("DEPRECATION")
        await<Unit> { manager.checkWithServerAndOpenIfNecessary(it) }
        assertNotNull(shownWebView())

        ConsentServerPage.rejectAll()
        idleMain()

        // single() also asserts that rejectAll produced exactly one didReceiveConsent.
        val (consent, json) = delegate.consents.single()
        // The delegate's consent string equals exportCMPInfo, has no quote characters and is
        // repeated under cmpString in the JSON map.
        assertEquals(manager.exportCMPInfo(), consent)
        assertFalse(consent.contains("\""))
        assertEquals(consent, json["cmpString"])
        assertNull(shownWebView())
        assertEquals(UserChoiceStatus.CHOICE_EXISTS, manager.getUserStatus().hasUserChoice)
        assertEquals(ConsentStatus.DENIED, manager.getStatusForVendor("755"))
    }

    @Test
    fun forceOpenShowsTheLayerOverStoredConsent() {
        val manager = managerWithActivity(delegate)
        await<Unit> { manager.acceptAll(it) }

        assertTrue(await<Unit> { manager.forceOpen(true, it) }.isSuccess)
        // forceOpen(true) appends both screen parameters, empty, to the layer URL over stored
        // consent.
        assertTrue(shownWebView()!!.lastLoadedUrl().contains("&cmpscreencustom=&cmpscreen="))

        ConsentServerPage.acceptAll()
        idleMain()
        assertNull(shownWebView())
        @Suppress("DEPRECATION")
        assertTrue(await<Unit> { manager.openConsentLayer(it) }.isSuccess)
        assertFalse(shownWebView()!!.lastLoadedUrl().contains("cmpscreencustom"))
    }

    @Test
    fun aLinkClickReachesTheCallbackWhichCanKeepTheWebViewFromLoadingIt() {
        val manager = managerWithActivity(delegate)
        val clicked = mutableListOf<String>()
        // The callback records each URL and consumes only links ending in /privacy.
        manager.onClickLinkCallback = OnClickLinkCallback { clicked += it; it.endsWith("/privacy") }
        await<Unit> { manager.checkAndOpen(false, it) }
        val webView = shownWebView()!!
        val layerUrl = webView.lastLoadedUrl()

        ConsentServerPage.clickLink("https://publisher.test/privacy")
        // A consumed click leaves the layer URL as the last one loaded, while the unconsumed
        // imprint link is loaded by the WebView itself.
        assertEquals(layerUrl, webView.lastLoadedUrl())

        ConsentServerPage.clickLink("https://publisher.test/imprint")
        assertEquals("https://publisher.test/imprint", webView.lastLoadedUrl())
        assertEquals(listOf("https://publisher.test/privacy", "https://publisher.test/imprint"), clicked)
    }

    @Test
    fun pageLoadErrorsAndScriptErrorsReachTheDelegate() {
        // A domain under .invalid cannot resolve, so the page-load error reaches didReceiveError
        // with the network error text.
        val unreachable = managerWithActivity(delegate, config = urlConfig.copy(domain = "cdn.consent.invalid"))
        unreachable.checkAndOpen(false) {}
        idleMain()
        assertEquals(listOf("Error loading page: net::ERR_NAME_NOT_RESOLVED"), delegate.errors)

        // An empty id makes the page's script throw. Its JSON error becomes both the delegate's
        // last error and the completion's failure message, and no layer stays shown.
        val withoutId = managerWithActivity(delegate, config = urlConfig.copy(id = ""))
        val result = await<Unit> { withoutId.checkAndOpen(false, it) }

        val scriptError = delegate.errors.last()
        assertTrue(scriptError, scriptError.contains("\"message\":\"Uncaught ReferenceError: cdid is not defined\""))
        assertEquals(scriptError, result.exceptionOrNull()!!.message)
        assertNull(shownWebView())
    }
}
