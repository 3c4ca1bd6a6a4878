/*
 * Builds and shows a dialog that hosts the view from WebViewContainer, either as a full-screen
 * panel or as a half-height sheet pinned to the top or bottom edge, as set by
 * ConsentLayerUIConfig.position. show() first tears down any earlier dialog, then builds a new one
 * through DialogFactory. It styles the window, places the container in a ConstraintLayout root and
 * registers this object as a lifecycle observer when the activity is a LifecycleOwner. The dialog
 * field is the state these steps share: dismiss() clears it and unregisters the observer, and
 * onDestroy calls dismiss() so the dialog goes away with the activity.
 */
package net.norrorel.cm_sdk_android_v3

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

@Keep
class ConsentLayerDialog(
    private val activity: Activity,
    private val config: ConsentLayerUIConfig,
    private val webViewContainer: WebViewContainer,
    private val webViewManager: WebViewManager,
    private val dialogFactory: DialogFactory = DefaultDialogFactory()
) : DefaultLifecycleObserver {

    /**
     * The dialog currently built by show(), or null once dismiss() has run or before the first
     * show().
     */
    private var dialog: Dialog? = null

    /**
     * Displays the Consent Layer dialog with the configured position and style.
     */
    fun show() {
        // Dismissing first makes repeated show() calls replace the old dialog instead of stacking
        // a second one; it also removes the observer, which is added again below.
        dismiss()

        dialog = dialogFactory.createDialog(activity).apply {
            val rootLayout = createRootLayout()
            setContentView(rootLayout)
            setCancelable(config.isCancelable)
            // The container is only attached when the dialog has a window
            window?.let { dialogWindow ->
                setupDialogWindow(dialogWindow, config)
                // Any position other than the two half-screen values gets a full-screen container,
                // matching the CENTER gravity chosen in setupDialogWindow.
                when (config.position) {
                    ConsentLayerUIConfig.Position.HALF_SCREEN_BOTTOM ->
                        setupContainer(rootLayout = rootLayout, isTop = false, isFullScreen = false)

                    ConsentLayerUIConfig.Position.HALF_SCREEN_TOP ->
                        setupContainer(rootLayout = rootLayout, isTop = true, isFullScreen = false)

                    else -> setupContainer(rootLayout = rootLayout, isTop = false, isFullScreen = true)
                }
            }
            // A cancel by the user only reaches this listener, so the dialog field and the
            // observer stay set until dismiss() or onDestroy runs, while isShowing() reads false
            // from the dialog itself.
            setOnDismissListener {
                Log.d("CMPConsentLayerDialog", "Dialog dismissed")
            }
            show()
        }

        if (activity is LifecycleOwner) {
            activity.lifecycle.addObserver(this)
        }
    }

    private fun createRootLayout(): ConstraintLayout {
        return ConstraintLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            id = View.generateViewId()
        }
    }

    private fun setupDialogWindow(window: Window, config: ConsentLayerUIConfig) {
        window.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The window is cleared to transparent first, and applyBackgroundStyle then replaces
            // this drawable, so the style's drawable is the one that stays.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            applyBackgroundStyle(this, config.backgroundStyle)
            setGravity(
                when (config.position) {
                    ConsentLayerUIConfig.Position.HALF_SCREEN_BOTTOM -> Gravity.BOTTOM
                    ConsentLayerUIConfig.Position.HALF_SCREEN_TOP -> Gravity.TOP
                    else -> Gravity.CENTER
                }
            )
        }
    }

    private fun createContainerBackground(
        isTop: Boolean = false,
        isFullScreen: Boolean = false
    ): GradientDrawable {
        return GradientDrawable().apply {
            if (!isFullScreen) {
                // cornerRadii takes four x/y pairs in the order top-left, top-right, bottom-right,
                // bottom-left. A top sheet rounds only its bottom corners and a bottom sheet only
                // its top ones, so the flat side meets the screen edge.
                cornerRadii = if (isTop) {
                    floatArrayOf(
                        0f, 0f, 0f, 0f,
                        config.cornerRadius, config.cornerRadius,
                        config.cornerRadius, config.cornerRadius
                    )
                } else {
                    floatArrayOf(
                        config.cornerRadius, config.cornerRadius,
                        config.cornerRadius, config.cornerRadius,
                        0f, 0f,
                        0f, 0f
                    )
                }
            } else {
                // A full-screen container rounds all four corners with the same radius.
                cornerRadius = config.cornerRadius
            }
            setColor(Color.WHITE)
        }
    }

    private fun setupContainer(
        rootLayout: ConstraintLayout,
        isTop: Boolean = false,
        isFullScreen: Boolean = false
    ) {
        webViewContainer.createContainer(activity).apply {
            layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (isFullScreen) {
                    ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    // A half-screen container is half the display height in pixels; for example,
                    // 2401 px gives 1200 px, because integer division drops the remainder.
                    activity.resources.displayMetrics.heightPixels / 2
                }
            ).apply {
                // Full screen pins both the top and the bottom to the parent, while a half sheet
                // pins only the edge chosen by isTop, so its fixed height hugs that side.
                if (isFullScreen) {
                    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                } else if (isTop) {
                    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                } else {
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                }
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
            background = createContainerBackground(isTop, isFullScreen)
            // View elevation is given in raw pixels, so this value is not scaled by screen
            // density.
            elevation = CONTAINER_ELEVATION
            rootLayout.addView(this)
        }
    }

    private fun applyBackgroundStyle(window: Window, style: ConsentLayerUIConfig.BackgroundStyle) {
        when (style) {
            is ConsentLayerUIConfig.BackgroundStyle.Dimmed -> {
                // The alpha fraction is scaled to a 0–255 byte and truncated, so 0.5 gives 127.
                // Only the RGB channels of style.color are kept, and its own alpha is replaced.
                val alpha = (style.alpha * 255).toInt()
                val dimColor = Color.argb(
                    alpha,
                    Color.red(style.color),
                    Color.green(style.color),
                    Color.blue(style.color)
                )
                window.setBackgroundDrawable(ColorDrawable(dimColor))
            }

            is ConsentLayerUIConfig.BackgroundStyle.Solid -> {
                window.setBackgroundDrawable(ColorDrawable(style.color))
            }

            is ConsentLayerUIConfig.BackgroundStyle.None -> {
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    /**
     * Dismisses the dialog and removes it from the screen.
     */
    fun dismiss() {
        // When no dialog exists, this call only clears the field and unregisters the observer.
        dialog?.dismiss()
        dialog = null
        (activity as? LifecycleOwner)?.lifecycle?.removeObserver(this)
    }

    /**
     * Checks if the dialog is currently showing.
     */
    fun isShowing(): Boolean = dialog?.isShowing ?: false

    /**
     * Dismissing when the activity is destroyed keeps the dialog from staying attached to that
     * activity's window.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        dismiss()
    }

    companion object {
        private const val CONTAINER_ELEVATION = 8f
    }
}
