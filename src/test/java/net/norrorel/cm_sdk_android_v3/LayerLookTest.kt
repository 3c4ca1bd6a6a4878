/*
 * Opens the consent layer under three ConsentLayerUIConfig settings and checks the dialog window
 * and the WebView's container. Each Look pairs a config with the expected window gravity, window
 * colour and container corner radii, plus a check of where the container sits in its root. The
 * loop builds a new manager for each look, opens the layer, takes the WebView's parent as the
 * container and its parent as the root, and dismisses the dialog before the next look.
 */
package net.norrorel.cm_sdk_android_v3

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 16: the dialog's window and container follow ConsentLayerUIConfig. */
@RunWith(RobolectricTestRunner::class)
class LayerLookTest {

    /**
     * A null radii expects a plain corner radius of 0. Otherwise it holds eight values, an x and y
     * pair per corner in GradientDrawable's order from top-left clockwise.
     */
    private class Look(
        val config: ConsentLayerUIConfig,
        val gravity: Int,
        val windowColor: Int,
        val radii: FloatArray?,
        val placed: (container: View, root: View) -> Unit
    )

    @Test
    fun theDialogFollowsPositionBackgroundCornerRadiusAndCancelable() {
        /**
         * The default is centred on a half-transparent black window with a full-height container.
         * HALF_SCREEN_TOP rounds only the two bottom corners and fills the top half.
         * HALF_SCREEN_BOTTOM rounds only the two top corners, and none() leaves the window
         * transparent.
         */
        val looks = listOf(
            Look(ConsentLayerUIConfig(), Gravity.CENTER, Color.argb(127, 0, 0, 0), null) { container, root ->
                assertEquals(listOf(0, root.height), listOf(container.top, container.bottom))
            },
            Look(
                ConsentLayerUIConfig(ConsentLayerUIConfig.Position.HALF_SCREEN_TOP, ConsentLayerUIConfig.BackgroundStyle.solid(Color.RED), 16f, isCancelable = false),
                Gravity.TOP, Color.RED, floatArrayOf(0f, 0f, 0f, 0f, 16f, 16f, 16f, 16f)
            ) { container, root ->
                assertEquals(listOf(0, root.resources.displayMetrics.heightPixels / 2), listOf(container.top, container.height))
            },
            Look(
                ConsentLayerUIConfig(ConsentLayerUIConfig.Position.HALF_SCREEN_BOTTOM, ConsentLayerUIConfig.BackgroundStyle.none(), 16f),
                Gravity.BOTTOM, Color.TRANSPARENT, floatArrayOf(16f, 16f, 16f, 16f, 0f, 0f, 0f, 0f)
            ) { container, root ->
                assertEquals(listOf(root.height, root.resources.displayMetrics.heightPixels / 2), listOf(container.bottom, container.height))
            }
        )
        for (look in looks) {
            val manager = managerWithActivity(RecordingDelegate(), look.config)
            await<Unit> { manager.checkAndOpen(false, it) }

            val dialog = ShadowDialog.getLatestDialog()
            val container = shownWebView()!!.parent as View
            val root = container.parent as View
            assertEquals(look.gravity, dialog.window!!.attributes.gravity)
            assertEquals(look.windowColor, (shadowOf(dialog.window).backgroundDrawable as ColorDrawable).color)
            val background = container.background as GradientDrawable
            if (look.radii == null) assertEquals(0f, background.cornerRadius) else assertArrayEquals(look.radii, background.cornerRadii, 0f)
            // The dialog's cancelable flag must match the config, so the top case's false makes
            // the dialog non-cancelable.
            assertEquals(look.config.isCancelable, shadowOf(dialog).isCancelable)
            assertEquals(root.width, container.width)
            look.placed(container, root)
            // Dismissing keeps this dialog from being the latest showing one when the next look is
            // checked.
            dialog.dismiss()
        }
    }
}
