/*
 * Frame layout that caps its second child's height at 48 dp, or at the available height if that is
 * smaller.
 */
package com.privira.android

import android.content.Context
import android.widget.FrameLayout
import kotlin.math.min

internal class TickerSummaryArea(context: Context) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount > 1) {
            getChildAt(1).layoutParams.height = min(
                (48 * resources.displayMetrics.density + 0.5f).toInt(),
                MeasureSpec.getSize(heightMeasureSpec)
            )
        }
        // The height is set before super.onMeasure, so the children are measured with it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
