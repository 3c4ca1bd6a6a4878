package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep

/**
 * Represents the consent status for an individual service or purpose
 * 
 * This enum is used to indicate whether a user has provided consent for a specific
 * service or purpose, or if no choice has been made
 */
@Keep
enum class ConsentStatus {
    /** No consent choice exists for this particular vendor or purpose */
    CHOICE_DOESNT_EXIST,
    
    /** User has explicitly granted consent for this vendor or purpose */
    GRANTED,
    
    /** User has explicitly denied consent for this vendor or purpose */
    DENIED;

    /**
     * CHOICE_DOESNT_EXIST gives false, the same as DENIED, so callers cannot tell the two apart
     * from the result.
     */
    internal fun toBoolean(): Boolean {
        return this == GRANTED
    }
}
