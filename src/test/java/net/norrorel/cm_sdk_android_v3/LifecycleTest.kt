/*
 * Covers how CMPManager reacts to app pause and resume, to its activity being destroyed, and to
 * the network coming back. OwnerActivity lets a test set the lifecycle state and see the added
 * observers, so the manager's choice between a configuration change and a real destruction can be
 * driven directly. The network test fires ConnectivityManager's registered callback and then calls
 * networkStatusDidChange to reach the retry cap, reading the cap message from captured stdout. The
 * last test drives RetryManager alone on the main looper's virtual clock to check its delays.
 */
package net.norrorel.cm_sdk_android_v3

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** An activity that is a LifecycleOwner, whose lifecycle the test drives. */
class OwnerActivity : Activity(), LifecycleOwner {
    val observers = mutableListOf<LifecycleObserver>()
    var state = Lifecycle.State.RESUMED
    /**
     * This lifecycle only records observers and reports the state field, and it dispatches no
     * events, so the tests call the manager's onResume and onDestroy themselves.
     */
    override val lifecycle: Lifecycle = object : Lifecycle() {
        override val currentState get() = state
        override fun addObserver(observer: LifecycleObserver) { observers += observer }
        override fun removeObserver(observer: LifecycleObserver) { observers -= observer }
    }
}

/** Jobs 12 and 15: the app's lifecycle, and the retry when the network returns. */
@RunWith(RobolectricTestRunner::class)
class LifecycleTest {

    private val delegate = RecordingDelegate()

    @Test
    fun pauseFailsThePendingCompletionAndDestroyedActivitiesAreLetGo() {
        val manager = managerWithActivity(delegate)
        var pending: Result<Unit>? = null
        // There is no idle yet, so the completion is still pending when the pause arrives.
        manager.checkAndOpen(false) { pending = it }

        manager.onApplicationPause()
        // The pause fails it with Operation cancelled at once, without idling.
        assertEquals("Operation cancelled", pending!!.exceptionOrNull()!!.message)
        // A completion that already had its result gets no second one.
        val done = mutableListOf<Result<Unit>>()
        // This completion runs during idleMain, so the second pause finds nothing pending.
        manager.acceptAll { done += it }
        idleMain()
        manager.onApplicationPause()
        assertEquals(1, done.size)
        // A reset and a resume let checkAndOpen show the layer again after the pauses.
        manager.resetConsentManagementData()
        manager.onApplicationResume()
        assertTrue(await<Unit> { manager.checkAndOpen(false, it) }.isSuccess)
        assertNotNull(shownWebView())

        // Destroying the activity closes the layer and drops the activity, so the next open fails
        // with IllegalStateException.
        manager.onActivityDestroyed()
        assertNull(shownWebView())
        assertTrue(await<Unit> { manager.checkAndOpen(false, it) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun anActivityThatIsALifecycleOwnerReportsItsDestructionToTheManager() {
        val manager = freshManager(delegate)
        val activity = startActivity(OwnerActivity::class.java)
        manager.setActivity(activity)
        // setActivity registers the manager as an observer of an activity that is a
        // LifecycleOwner.
        assertTrue(manager in activity.observers)
        await<Unit> { manager.checkAndOpen(false, it) }

        manager.onResume(activity)
        manager.onDestroy(activity)
        assertNotNull("a resumed owner is only changing its configuration", shownWebView())

        // Below RESUMED the destruction counts, and it lands before the queued open runs, so the
        // page's request ends as an error.
        activity.state = Lifecycle.State.CREATED
        manager.checkAndOpen(false) {}
        manager.onDestroy(activity)
        idleMain()
        assertNull(shownWebView())
        // The page asked to open after the activity was let go: an error, not a crash.
        assertEquals(listOf("No valid activity context available"), delegate.errors)
        assertTrue(await<Unit> { manager.checkAndOpen(false, it) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun theReturningNetworkReloadsTheWebViewWithinTheRetryCap() {
        val manager = managerWithActivity(delegate)
        await<Unit> { manager.checkAndOpen(false, it) }
        val webView = shownWebView()!!
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

        // An available network is reported through the one callback the monitor registered.
        shadowOf(connectivity).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        val deadline = System.currentTimeMillis() + 10_000
        // The reload does not appear after a single idle, so the loop waits in real time, idling
        // between naps, for up to ten seconds.
        while (shadowOf(webView).reloadInvocations == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idleMain()
        }
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // Three retries in a row reach the cap; a page whose script was injected resets it.
        val printed = ByteArrayOutputStream()
        val out = System.out
        // The cap appears as printed text, so stdout is swapped for a buffer and restored in
        // finally.
        System.setOut(PrintStream(printed, true))
        try {
            repeat(4) { manager.networkStatusDidChange(true) }
            assertTrue(printed.toString().contains("Max retry count reached."))
            printed.reset()
            await<Unit> { manager.acceptAll(it) }
            manager.networkStatusDidChange(true)
            assertFalse(printed.toString().contains("Max retry count reached."))
        } finally {
            System.setOut(out)
        }
    }

    @Test
    fun retriesBackOffExponentiallyUntilTheCap() {
        val webViewManager = WebViewManager(CMPUserPreferencesServiceImpl(RuntimeEnvironment.getApplication()), networkMonitor = NetworkMonitor(RuntimeEnvironment.getApplication()))
        // Three retries with a 1000 ms base on the Main dispatcher, so the shadow looper's virtual
        // clock controls them.
        val retryManager = RetryManager(3, 1000, webViewManager, CoroutineScope(Dispatchers.Main))
        val results = mutableListOf<Boolean>()
        val looper = shadowOf(Looper.getMainLooper())

        // Each retry waits the base times two to the power of its index: 1000, then 2000, then
        // 4000 ms. One millisecond early nothing has completed, and at the exact delay the
        // callback runs.
        listOf(1000L, 2000L, 4000L).forEachIndexed { done, delay ->
            retryManager.retry { results += it }
            looper.idleFor(Duration.ofMillis(delay - 1))
            assertEquals(done, results.size)
            looper.idleFor(Duration.ofMillis(1))
            assertEquals(done + 1, results.size)
        }
        // Beyond the cap a retry is refused at once.
        retryManager.retry { results += it }
        // All four callbacks got false: the three delayed retries and the refused one.
        assertEquals(listOf(false, false, false, false), results)

        // reset returns the count to zero, so the next retry is scheduled after the 1000 ms base
        // delay again.
        retryManager.reset()
        retryManager.retry { results += it }
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(5, results.size)
    }
}
