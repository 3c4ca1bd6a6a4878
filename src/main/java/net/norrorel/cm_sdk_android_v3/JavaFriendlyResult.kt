package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep

/**
 * The boxed constructor takes the kotlin.Result that a Kotlin callback hands to Java.
 */
@Keep
@OptIn(ExperimentalStdlibApi::class)
class JavaFriendlyResult<T> @JvmExposeBoxed constructor(private val kotlinResult: Result<T>) {

    fun isSuccess(): Boolean {
        return kotlinResult.isSuccess
    }

    fun exceptionOrNull(): Throwable? {
        return kotlinResult.exceptionOrNull()
    }
}
