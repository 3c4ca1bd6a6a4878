package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep

@Keep
class JavaFriendlyResult<T>(private val kotlinResult: Result<T>) {

    fun isSuccess(): Boolean {
        return kotlinResult.isSuccess
    }

    fun exceptionOrNull(): Throwable? {
        return kotlinResult.exceptionOrNull()
    }
}
