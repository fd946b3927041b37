/*
 * A ViewGroup that places its children left to right, each shifted by its margins and insets, and
 * accepts only ItemLayoutParams.
 */
package itemlayout

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

class ItemLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    val insets = Rect()
}

interface LayoutMeasure {
    fun getChildAt(index: Int): View?
    fun getStartOffset(view: View): Int
    fun getEndOffset(view: View): Int
    fun getRemainingSpace(): Int
    fun getItemCount(): Int
}

// Lays its children out in a row, each with its margins and insets around it.
class ItemLayout(context: Context) : ViewGroup(context) {
    val size get() = width

    fun endPadding() = paddingRight

    fun getChild(index: Int): View? = getChildAt(index)

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // super.onMeasure sizes this view from the specs alone, not from its measured children.
        measureChildren(widthSpec, heightSpec)
        super.onMeasure(widthSpec, heightSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // This cast holds because checkLayoutParams rejects any other type, and addView then
            // converts such params through generateLayoutParams.
            val p = child.layoutParams as ItemLayoutParams
            // Example: with paddingLeft 8, leftMargin 4, insets 2 and 2, width 100 and rightMargin
            // 4, the child spans 14..114 and the next one starts at 120.
            x += p.leftMargin + p.insets.left
            val y = paddingTop + p.topMargin + p.insets.top
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + p.insets.right + p.rightMargin
        }
    }

    override fun checkLayoutParams(p: LayoutParams?) = p is ItemLayoutParams
    override fun generateDefaultLayoutParams() = ItemLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    /**
     * Keeps only the width and height; any margins on the given params are dropped.
     */
    override fun generateLayoutParams(p: LayoutParams) = ItemLayoutParams(p.width, p.height)
}
