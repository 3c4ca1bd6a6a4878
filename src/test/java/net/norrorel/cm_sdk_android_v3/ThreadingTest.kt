/*
 * Checks the two thread managers under Robolectric, where the main looper runs posted work only
 * when the test idles or advances it. Each block adds its name, and whether it ran on the main
 * looper, to ran. The order of that list therefore shows what ran, and when.
 */
package net.norrorel.cm_sdk_android_v3

import android.os.Looper
import java.time.Duration
import net.norrorel.cm_sdk_android_v3.threading.MainThreadManager
import net.norrorel.cm_sdk_android_v3.threading.TestThreadManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 21: the threading helpers. */
@RunWith(RobolectricTestRunner::class)
class ThreadingTest {

    private val ran = mutableListOf<String>()
    private fun record(name: String) = { ran += "$name on ${if (Looper.myLooper() == Looper.getMainLooper()) "main" else "other"}" }

    @Test
    fun mainThreadManagerRunsBlocksOnTheMainLooper() {
        val manager = MainThreadManager()

        // A call made on the main thread runs at once. The worker's call is only posted, so it is
        // missing until idleMain runs.
        manager.runOnMainThread(record("inline"))
        val worker = Thread { manager.runOnMainThread(record("posted")) }
        worker.start()
        worker.join()
        assertEquals(listOf("inline on main"), ran)
        idleMain()
        manager.postDelayed(500, record("delayed"))
        // At 499 ms the 500 ms delay has not elapsed; one more millisecond runs the delayed block.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertEquals(listOf("inline on main", "posted on main"), ran)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))

        assertEquals(listOf("inline on main", "posted on main", "delayed on main"), ran)
    }

    @Test
    fun testThreadManagerRunsBlocksAtOnceOnTheCallersThread() {
        val manager = TestThreadManager()

        val worker = Thread {
            manager.runOnMainThread(record("block"))
            manager.postDelayed(10_000, record("delayed"))
        }
        worker.start()
        worker.join()

        // TestThreadManager runs both blocks at once on the worker thread, and the 10-second delay
        // is not waited for.
        assertEquals(listOf("block on other", "delayed on other"), ran)
    }
}
