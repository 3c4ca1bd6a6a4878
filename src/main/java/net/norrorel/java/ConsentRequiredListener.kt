/*
 * Receives a consent-required check's outcome: the boolean on success, or the error.
 */
package net.norrorel.java

import androidx.annotation.Keep

//
// Listener for isConsentRequired callback
//
@Keep
interface ConsentRequiredListener {
    fun onSuccess(consentRequired: Boolean)
    fun onFailure(error: Throwable)
}
