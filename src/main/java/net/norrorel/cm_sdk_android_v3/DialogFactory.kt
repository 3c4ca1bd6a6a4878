package net.norrorel.cm_sdk_android_v3

import android.app.Activity
import android.app.Dialog
import androidx.annotation.Keep

/**
 * Builds the dialog that [ConsentLayerDialog] shows the consent layer in.
 */
@Keep
interface DialogFactory {
    fun createDialog(activity: Activity): Dialog
}
