package net.norrorel.cm_sdk_android_v3.threading

import androidx.annotation.Keep

import kotlinx.coroutines.CoroutineScope

//
// Threading manager coroutine and thread tasks
//

@Keep
interface ThreadingManager {

    val coroutineScope: CoroutineScope

    /**
     * Implementations may run the block inline or queue it, so callers must not rely on either
     * timing.
     */
    fun runOnMainThread(block: () -> Unit)

    /**
     * Public method to execute an action after a specified delay.
     *
     * @param delayMillis The delay in milliseconds before the action is executed.
     * @param action The action to be executed.
     */
    fun postDelayed(delayMillis: Long, action: () -> Unit)
}
