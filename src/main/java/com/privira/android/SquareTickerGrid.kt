/*
 * Lays out children as equal squares in three columns with a gap of about 8 dp, and centres the
 * grid horizontally. onMeasure fixes the square side, and onLayout reuses it.
 */
package com.privira.android

import android.content.Context
import android.view.ViewGroup

internal class SquareTickerGrid(context: Context) : ViewGroup(context) {
    private val gap = (8 * resources.displayMetrics.density + 0.5f).toInt()
    private var side = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // e.g. width 1000 with gap 16 gives side (1000 - 32) / 3 = 322.
        side = ((width - gap * 2) / 3).coerceAtLeast(0)
        val childSpec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY)
        repeat(childCount) { getChildAt(it).measure(childSpec, childSpec) }
        // Rounds up, so 7 children need 3 rows.
        val rows = (childCount + 2) / 3
        setMeasuredDimension(width, side * rows + gap * (rows - 1).coerceAtLeast(0))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Splits the pixels left over by the integer division evenly on each side.
        val left = (width - (side * 3 + gap * 2)) / 2
        repeat(childCount) {
            val x = left + (it % 3) * (side + gap)
            val y = (it / 3) * (side + gap)
            getChildAt(it).layout(x, y, x + side, y + side)
        }
    }
}
