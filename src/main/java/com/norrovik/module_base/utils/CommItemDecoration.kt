/*
 * RecyclerView decoration that reserves size pixels beside each item in getItemOffsets and fills
 * that gap with the paint color in onDraw; orientation chooses a right-side or a bottom gap.
 */
package com.norrovik.module_base.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView 分割线：VERTICAL 在每项右侧画竖线，HORIZONTAL 在每项下方画横线
 */
class CommItemDecoration(private val orientation: Int, color: Int, private val size: Int) :
    RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { this.color = color }

    companion object {
        const val VERTICAL = 0
        const val HORIZONTAL = 1

        fun createVertical(context: Context, color: Int, size: Int) = CommItemDecoration(VERTICAL, color, size)

        fun createHorizontal(context: Context, color: Int, size: Int) = CommItemDecoration(HORIZONTAL, color, size)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Any orientation other than VERTICAL, not only HORIZONTAL, gets a bottom gap; for
        // example, VERTICAL with size 2 reserves 2px to the right of each item.
        if (orientation == VERTICAL) outRect.right = size else outRect.bottom = size
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Only attached children are drawn, and each strip matches its child's edges: for VERTICAL
        // it runs from right to right+size between top and bottom, exactly covering the reserved
        // gap.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (orientation == VERTICAL) {
                c.drawRect(child.right.toFloat(), child.top.toFloat(), (child.right + size).toFloat(), child.bottom.toFloat(), paint)
            } else {
                c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), (child.bottom + size).toFloat(), paint)
            }
        }
    }
}
