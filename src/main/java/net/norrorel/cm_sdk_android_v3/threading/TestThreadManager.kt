/*
 * Runs every block at once on the calling thread and backs coroutines with an unconfined
 * dispatcher, so work completes synchronously.
 */
package net.norrorel.cm_sdk_android_v3.threading

import androidx.annotation.Keep

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

//
// Threading manager coroutine and thread tasks
//

@Keep
class TestThreadManager : ThreadingManager {

    override val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Unconfined)

    override fun runOnMainThread(block: () -> Unit) {
        block()
    }

    override fun postDelayed(delayMillis: Long, action: () -> Unit) {
        // delayMillis is ignored; the action runs before this returns.
        action()
    }

}
