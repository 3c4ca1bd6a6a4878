/*
 * Runs work on the Android main thread: a block runs at once when the caller is already on it,
 * otherwise it is queued on a main-looper handler, which also carries delayed actions.
 */
package net.norrorel.cm_sdk_android_v3.threading

import android.os.Handler
import android.os.Looper

import androidx.annotation.Keep

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

//
// Threading manager coroutine and thread tasks
//

@Keep
class MainThreadManager : ThreadingManager {

    override val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    override fun runOnMainThread(block: () -> Unit) {
        // Comparing loopers skips a needless post, so on the main thread the block finishes before
        // this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    override fun postDelayed(delayMillis: Long, action: () -> Unit) {
        mainHandler.postDelayed({ action() }, delayMillis)
    }

}
