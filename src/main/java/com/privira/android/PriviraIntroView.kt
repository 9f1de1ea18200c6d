/*
 * Draws a timed launch animation entirely on the canvas: whoever owns the view sets elapsedMillis,
 * and each onDraw rebuilds every element from that one time value. Each phase calls progress with
 * its own start and duration, so it stays hidden before its delay and holds its final state once
 * finished. Drawing happens in a 941x850-unit stage that is centred horizontally and scaled
 * uniformly. onSizeChanged must run before the backdrop gradient can appear. One shared Paint is
 * reused, so each step sets the style, shader and alpha it needs.
 */
package com.privira.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View

/**
 * The brand launch moment, drawn programmatically so it is vector-sharp at
 * every density: the gold rings sweep 180° from the top down both sides as a
 * bloom breathes, the signal bar rises and settles, and the wordmark lands
 * with a rise-settle over a night-toned backdrop.
 */
class PriviraIntroView(context: Context) : View(context) {
    /** Elapsed milliseconds of the intro timeline; setting it redraws. */
    var elapsedMillis: Long = 0L
        set(value) {
            field = value
            // Only asks for a redraw; the view never advances the timeline on its own.
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        color = Color.rgb(248, 249, 251)
    }
    private val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        color = Color.rgb(213, 220, 230)
        textAlign = Paint.Align.CENTER
    }
    /**
     * Ring bounds in stage units, centred on the origin with radius 127.
     */
    private val ring = RectF(-127f, -127f, 127f, 127f)
    private val bar = RectF()
    /**
     * Stays null until onSizeChanged, because the gradient spans the view's height.
     */
    private var background: Shader? = null
    private val gold = LinearGradient(
        -100f,
        -130f,
        100f,
        140f,
        intArrayOf(0xFFFFE99B.toInt(), 0xFFF3D67E.toInt(), 0xFFE4B851.toInt()),
        null,
        Shader.TileMode.CLAMP,
    )
    /**
     * The radius matches the 330-unit glow circle, so the glow fades to transparent at its rim.
     */
    private val glow = RadialGradient(
        0f,
        0f,
        330f,
        intArrayOf(0x22F3D67E, 0x0BF3D67E, 0x00000000),
        floatArrayOf(0f, 0.45f, 1f),
        Shader.TileMode.CLAMP,
    )

    init {
        tag = "privira-launch-splash"
        contentDescription = context.getString(R.string.launch_brand_description)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isClickable = true
        // Focusable so key presses land on this cover rather than views behind it.
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // coerceAtLeast(1) keeps the two gradient endpoints apart when the height is zero.
        background = LinearGradient(
            0f,
            0f,
            0f,
            h.coerceAtLeast(1).toFloat(),
            intArrayOf(BACKGROUND, Color.rgb(9, 16, 27), Color.rgb(0, 1, 5)),
            floatArrayOf(0f, 0.42f, 1f),
            Shader.TileMode.CLAMP,
        )
    }

    /** Eased progress for a delayed, finite phase. */
    private fun progress(start: Long, duration: Long): Float {
        val value = ((elapsedMillis - start).toFloat() / duration).coerceIn(0f, 1f)
        // Smoothstep of clamped time. For example, progress(400, 600) at 550 ms gives 0.25, which
        // eases to 0.156; at 700 ms it gives 0.5, which stays 0.5.
        return value * value * (3f - 2f * value)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Resets the state the previous frame left behind, such as the STROKE style and the
        // shader.
        paint.style = Paint.Style.FILL
        paint.alpha = 255
        paint.shader = background
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        // The stage is laid out in 941x850 units and scaled uniformly to fit.
        val stage = minOf(
            width / 941f,
            height / 850f,
            resources.displayMetrics.density * 560f / 941f,
        )
        // For a 1080x1920 view at density 2.625, the candidates are 1.148, 2.259 and 1.562, so
        // stage is 1.148 and centerY is about 856 - 115 = 741.
        val centerY = height * 0.446f - 100f * stage
        canvas.save()
        canvas.translate(width / 2f, centerY)
        canvas.scale(stage, stage)

        paint.shader = glow
        paint.alpha = (255f * progress(100, 450)).toInt()
        canvas.drawCircle(0f, 0f, 330f, paint)

        // Scales from 0.97 to 1.0 between 900 and 1120 ms; the restore below limits it to the
        // rings and the bar.
        val bloom = 0.97f + 0.03f * progress(900, 220)
        canvas.save()
        canvas.scale(bloom, bloom)
        val sweep = progress(400, 600)
        paint.shader = gold
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        if (sweep > 0f) {
            // A wide, faint stroke goes under the sharp 12-unit stroke.
            paint.strokeWidth = 22f
            paint.alpha = 18
            drawArcs(canvas, sweep)
            paint.strokeWidth = 12f
            paint.alpha = 255
            drawArcs(canvas, sweep)
        }
        val bar = progress(200, 300)
        // This local shadows View.height, which is why the field is reached through this.bar. The
        // half-height grows from 61.1 to 94 units.
        val height = (0.65f + 0.35f * bar) * 94f
        this.bar.set(-8.5f, -height, 8.5f, height)
        paint.style = Paint.Style.FILL
        paint.alpha = (255f * progress(200, 200)).toInt()
        canvas.drawRoundRect(this.bar, 1.5f, 1.5f, paint)
        canvas.restore()

        val wordmark = progress(1400, 450)
        titlePaint.textSize = 84f
        titlePaint.alpha = (255f * wordmark).toInt()
        // The baseline drops from 270 to 258 as the wordmark fades in.
        drawTrackedTitle(canvas, 258f + 12f * (1f - wordmark))

        val subtitle = progress(1800, 350)
        subtitlePaint.textSize = (36f * resources.configuration.fontScale
            .coerceIn(1f, 1.3f))
        val poweredBy = context.getString(R.string.launch_powered_by)
        val measured = subtitlePaint.measureText(poweredBy)
        // For example, a measured width of 1000 units scales the text size by 0.8.
        if (measured > 800f) subtitlePaint.textSize *= 800f / measured
        subtitlePaint.alpha = (255f * subtitle).toInt()
        canvas.drawText(poweredBy, 0f, 335f + 7f * (1f - subtitle), subtitlePaint)

        // Brief tagline that fades in and out before the subtitle appears.
        val tagline = progress(1050, 200) * 0.55f * (1f - progress(1350, 150))
        // Peaks at 0.55 opacity from 1250 to 1350 ms and is gone by 1500 ms, before the subtitle
        // starts at 1800 ms.
        if (tagline > 0f) {
            // It shares subtitlePaint and its baseline; the next frame sets the subtitle size
            // again.
            subtitlePaint.textSize = 28f
            subtitlePaint.alpha = (255f * tagline).toInt()
            canvas.drawText(
                context.getString(R.string.launch_tagline),
                0f,
                335f,
                subtitlePaint,
            )
        }
        canvas.restore()
    }

    private fun drawArcs(canvas: Canvas, sweep: Float) {
        // Both arcs start at the top and run in opposite directions, meeting at the bottom when
        // sweep reaches 1.
        canvas.drawArc(ring, -90f, 180f * sweep, false, paint)
        canvas.drawArc(ring, -90f, -180f * sweep, false, paint)
    }

    /** Letter-spaced "PRIVIRA", centred on x = 0. */
    private fun drawTrackedTitle(canvas: Canvas, baseline: Float) {
        val tracking = 23f
        val text = "PRIVIRA"
        // Tracking applies only between letters: six gaps, or 138 units.
        val total = titlePaint.measureText(text) + tracking * (text.length - 1)
        var x = -total / 2f
        text.forEachIndexed { index, _ ->
            canvas.drawText(text, index, index + 1, x, baseline, titlePaint)
            x += titlePaint.measureText(text, index, index + 1) + tracking
        }
    }

    companion object {
        /**
         * Top stop of the backdrop gradient.
         */
        val BACKGROUND: Int = Color.rgb(0, 6, 19)
    }
}
