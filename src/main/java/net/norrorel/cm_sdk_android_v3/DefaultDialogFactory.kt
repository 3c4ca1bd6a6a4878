/*
 * Builds the consent dialog as a plain Dialog on the given activity, using the platform's
 * translucent, untitled full-screen theme.
 */
package net.norrorel.cm_sdk_android_v3

import android.app.Activity
import android.app.Dialog
import androidx.annotation.Keep

@Keep
internal class DefaultDialogFactory: DialogFactory {
    override fun createDialog(activity: Activity): Dialog {
        return Dialog(
            activity,
            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
        )
    }
}
