/*
 * Draws a circular gauge for a 0–100 value: a background arc in the palette border color, a
 * colored arc proportional to the value, and a centered numeric label. A null value shows only the
 * background arc and a small dash.
 */
package com.privira.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import java.text.DecimalFormat
import kotlin.math.min

internal class GaugeView(context: Context, private val value: Double?, private val color: Int, private val palette: PriviraPalette) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(canvas: Canvas) {
        val density = resources.displayMetrics.density
        // The square arc bounds take 80% of the shorter side and are centered in the view.
        val side = min(width.toFloat(), height.toFloat()) * 0.8f
        val left = (width - side) / 2f; val top = (height - side) / 2f
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 7f * density; paint.strokeCap = Paint.Cap.ROUND
        paint.color = palette.border
        val rect = RectF(left, top, left + side, top + side)
        // Starting at 140° and sweeping clockwise through 260° leaves an 100° gap at the bottom.
        canvas.drawArc(rect, 140f, 260f, false, paint)
        if (value != null) {
            paint.color = color
            // Values are clamped first, so 50 sweeps 130° and 150 sweeps the full 260°.
            canvas.drawArc(rect, 140f, (value.coerceIn(0.0, 100.0) / 100.0 * 260.0).toFloat(), false, paint)
        }
        paint.style = Paint.Style.FILL; paint.color = palette.ink; paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // The pattern keeps at most one decimal, so 72.46 shows as "72.5" and 80.0 as "80".
        val label = value?.let { DecimalFormat("0.#").format(it) } ?: "—"
        paint.textSize = (if (value == null) 15 else 29) * resources.displayMetrics.scaledDensity
        // Shrinks the label so it fits inside the arc.
        val maxTextWidth = side * 0.72f
        val measured = paint.measureText(label)
        if (measured > maxTextWidth) paint.textSize *= maxTextWidth / measured
        val metrics = paint.fontMetrics
        // Subtracting half of ascent plus descent places the text's visual middle on the view's
        // center line.
        canvas.drawText(label, width / 2f, height / 2f - (metrics.ascent + metrics.descent) / 2f, paint)
    }
}
