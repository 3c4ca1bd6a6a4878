package net.norrorel.cm_sdk_android_v3

import android.graphics.Color
import androidx.annotation.Keep
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Configuration for the consent layer's visual appearance and behavior
 * 
 * This class defines how the consent dialog is displayed, including its position,
 * background, and interaction behavior.
 */
@Keep
class ConsentLayerUIConfig @JvmOverloads constructor(
    /**
     * Dialog position configuration
     * 
     * Controls where the consent dialog is positioned on screen:
     * - FULL_SCREEN: Dialog fills the entire screen 
     * - HALF_SCREEN_TOP: Dialog appears in the top half of the screen
     * - HALF_SCREEN_BOTTOM: Dialog appears in the bottom half of the screen
     * - Custom: Use a custom width and height
     */
    val position: Position = Position.FULL_SCREEN,

    /**
     * Background style behind the dialog
     * 
     * Controls the appearance of the area behind the dialog:
     * - Dimmed: Semi-transparent overlay with customizable color and opacity
     * - Solid: Fully opaque background with customizable color
     * - None: No background overlay
     */
    val backgroundStyle: BackgroundStyle = BackgroundStyle.Dimmed(Color.BLACK, 0.5f),

    /**
     * Corner radius for the dialog. 0 means no rounded corners.
     */
    val cornerRadius: Float = 0f,

    /**
     * Whether to respect the safe area insets (avoid drawing under system bars)
     */
    val respectsSafeArea: Boolean = true,

    /**
     * Whether to allow dismissing the consent dialog
     */
    val isCancelable: Boolean = true,

    /**
     * Whether to allow orientation changes (portrait/landscape)
     */
    val allowsOrientationChanges: Boolean = true
) {
    /**
     * Base class for background style options
     * 
     * Controls the appearance of the overlay background behind the dialog:
     * - Dimmed: Semi-transparent overlay with color and alpha (0.0-1.0)
     * - Solid: Fully opaque background with custom color
     * - None: No background overlay
     */
    @Keep
    sealed class BackgroundStyle {
        /**
         * Dim the background with a custom color and alpha
         *
         * @param color The color to use for the dim overlay
         * @param alpha The opacity of the dim overlay from 0.0 (transparent) to 1.0 (opaque)
         */
        class Dimmed(@JvmField val color: Int, @JvmField val alpha: Float) : BackgroundStyle()
        
        /**
         * Use a solid color for the background
         *
         * @param color The solid background color
         */
        class Solid(@JvmField val color: Int) : BackgroundStyle()
        
        /**
         * No background color (transparent)
         */
        object None : BackgroundStyle()

        /**
         * Java callers can use these factories instead of constructing the nested subclasses. They
         * return the base type, and alpha is passed through unchecked.
         */
        companion object {
            /**
             * Dim the background with a custom color and alpha
             */
            @JvmStatic
            fun dimmed(color: Int, alpha: Float): BackgroundStyle = Dimmed(color, alpha)

            /**
             * Use a solid color for the background
             *
             * @param color The solid background color
             */
            @JvmStatic
            fun solid(color: Int): BackgroundStyle = Solid(color)

            /**
             * No background color (transparent)
             */
            @JvmStatic
            fun none(): BackgroundStyle = None
        }
    }
    
    /**
     * Dialog position options
     * 
     * Defines where the consent dialog appears on screen:
     */
    @Keep
    class Position private constructor(val value: Int) {
        /**
         * Width and height stay 0 for the three preset positions. Only custom() sets them, and the
         * private setters keep them fixed afterwards.
         */
        var width: Int = 0
            private set
        var height: Int = 0
            private set
        /**
         * Used only by custom(). Value 3 marks a custom size, and 0 to 2 are the presets.
         */
        private constructor(value: Int, width: Int, height: Int): this(value) {
            this.width = width
            this.height = height
        }

        /**
         * The presets are shared instances. Position does not override equals, so comparison is by
         * identity: two custom(100, 200) calls give unequal objects.
         */
        companion object {
            /**
             * Dialog fills the entire screen
             */
            @JvmField
            val FULL_SCREEN = Position(0)
            
            /**
             * Dialog appears in the top half of the screen
             */
            @JvmField
            val HALF_SCREEN_TOP = Position(1)
            
            /**
             * Dialog appears in the bottom half of the screen
             */
            @JvmField
            val HALF_SCREEN_BOTTOM = Position(2)

            /**
             * Custom dialog position
             *
             * @param width The width of the dialog
             * @param height The height of the dialog
             */
            @JvmStatic
            fun custom(width: Int, height: Int) = Position(3, width, height)
        }
    }
}
