/*
 * Draws a series as a stroked line scaled between its finite minimum and maximum. The line breaks
 * wherever a value is null or non-finite.
 */
package com.privira.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class SparklineView(
    context: Context,
    private val values: List<Double?>,
    private val lineColor: Int
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = lineColor
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density * 1.5f
    }

    override fun onDraw(canvas: Canvas) {
        val finite = values.filterNotNull().filter { it.isFinite() }
        if (finite.isEmpty()) return
        val min = finite.minOrNull() ?: return
        val max = finite.maxOrNull() ?: return
        // A flat series has range zero, and this floor avoids dividing by it, so every point lands
        // at 85% of the height.
        val range = (max - min).coerceAtLeast(0.00001)
        val path = Path()
        var open = false
        values.forEachIndexed { i, v ->
            if (v == null || !v.isFinite()) {
                // Clearing open makes the next finite point start a new segment with moveTo.
                open = false
                return@forEachIndexed
            }
            // With a single value the divisor is raised to 1, so that point sits at x 0.
            val x = width * (i.toFloat() / (values.size - 1).coerceAtLeast(1))
            // Values fill the band from 85% to 15% of the height, e.g. the max gives 0.85h - 0.7h
            // = 0.15h.
            val y = height * 0.85f - (0.7f * ((v - min) / range * height)).toFloat()
            if (open) path.lineTo(x, y) else path.moveTo(x, y)
            open = true
        }
        canvas.drawPath(path, paint)
    }
}
