/*
 * Passes the manager's consent-required result to a Java listener, always delivering it through
 * the main thread.
 */
package net.norrorel.java

import android.os.Handler
import android.os.Looper

import androidx.annotation.Keep

import kotlin.jvm.JvmStatic

@Keep
object JavaCMPManagerIsConsentRequired {

    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun run(manager: JavaCMPManager, listener: ConsentRequiredListener) {
        manager.cmpManagerInternal().isConsentRequired { result ->
            mainHandler.post {
                result
                    .onSuccess { consentRequired -> listener.onSuccess(consentRequired) }
                    .onFailure { error -> listener.onFailure(error) }
            }
        }
    }
}
