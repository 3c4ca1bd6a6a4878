/*
 * Retries a WebViewManager operation with exponential backoff on a coroutine, counting attempts
 * until a success resets the counter or the limit is reached.
 */
package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Keep
class RetryManager(
    private val maxRetryCount: Int = 3,
    private val baseDelay: Long = 2000,
    private val retryable: WebViewManager,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) {
    private var retryCount = 0

    fun reset() {
        retryCount = 0
    }

    private fun canRetry(): Boolean = retryCount < maxRetryCount

    fun retry(completion: (Boolean) -> Unit) {
        if (!canRetry()) {
            println("Max retry count reached.")
            completion(false)
            return
        }

        // With the defaults the three attempts wait 2000, 4000 and then 8000 ms, and a fourth call
        // fails at once without waiting.
        val delayTime = baseDelay * (1 shl retryCount) // Exponential Backoff
        retryCount++

        coroutineScope.launch {
            delay(delayTime) // Non-Blocking Delay
            retryable.performRetry { success ->
                if (success) {
                    // Resetting on success makes a later failure start again from the base delay.
                    reset()
                }
                completion(success)
            }
        }
    }
}
