// Stand-in for androidx.constraintlayout.widget.ConstraintLayout, which is served only as a
// Google-hosted AAR. It keeps the members ConsentLayerDialog uses and lays its children out by
// their parent constraints: pinned to both edges of an axis a child fills (or is centred), pinned
// to one edge it hangs from that edge.
package androidx.constraintlayout.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup

open class ConstraintLayout(context: Context) : ViewGroup(context) {

    class LayoutParams(width: Int, height: Int) : ViewGroup.LayoutParams(width, height) {
        @JvmField var topToTop = UNSET
        @JvmField var bottomToBottom = UNSET
        @JvmField var startToStart = UNSET
        @JvmField var endToEnd = UNSET

        companion object {
            const val PARENT_ID = 0
            const val UNSET = -1
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.measure(childSpec(child.layoutParams.width, width), childSpec(child.layoutParams.height, height))
        }
        setMeasuredDimension(width, height)
    }

    private fun childSpec(size: Int, parentSize: Int): Int = when (size) {
        ViewGroup.LayoutParams.MATCH_PARENT -> View.MeasureSpec.makeMeasureSpec(parentSize, View.MeasureSpec.EXACTLY)
        ViewGroup.LayoutParams.WRAP_CONTENT -> View.MeasureSpec.makeMeasureSpec(parentSize, View.MeasureSpec.AT_MOST)
        else -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val params = child.layoutParams as? LayoutParams ?: LayoutParams(0, 0)
            val left = offset(params.startToStart, params.endToEnd, r - l, child.measuredWidth)
            val top = offset(params.topToTop, params.bottomToBottom, b - t, child.measuredHeight)
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    /** Where a child of [size] starts on an axis of [space] pinned by its [start] and [end]. */
    private fun offset(start: Int, end: Int, space: Int, size: Int): Int {
        val pinnedStart = start == LayoutParams.PARENT_ID
        val pinnedEnd = end == LayoutParams.PARENT_ID
        return when {
            pinnedStart && pinnedEnd -> (space - size) / 2
            pinnedEnd -> space - size
            else -> 0
        }
    }
}
