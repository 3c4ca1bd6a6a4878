package net.norrorel.cm_sdk_android_v3

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * The consent's GPP data. None of its fields is read, so a decoded object keeps none of them.
 */
@Serializable
@Keep
class GPPData
