package com.privira.android

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup

/**
 * Lays the brand intro over the whole window on a first launch, plays its timeline while the
 * activity is started, then removes the cover and calls [onFinish] once.
 */
class LaunchSplash(
    private val activity: Activity,
    savedInstanceState: Bundle?,
    private val onFinish: () -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var intro: PriviraIntroView? = null
    // Time played before the current run, and the clock reading when the current run began.
    private var playedMillis = savedInstanceState?.getLong(KEY, 0L) ?: 0L
    private var runningSince: Long? = null
    private var barColors: Pair<Int, Int>? = null
    private val tick = object : Runnable {
        override fun run() {
            val elapsed = elapsed()
            if (elapsed >= DURATION_MS) return finish()
            intro?.elapsedMillis = elapsed
            handler.postDelayed(this, FRAME_MS)
        }
    }

    init {
        if (playedMillis < DURATION_MS) {
            intro = PriviraIntroView(activity).also { view ->
                view.elapsedMillis = playedMillis
                // The decor view holds the content and the bars, so the cover sits above both.
                (activity.window.decorView as ViewGroup).addView(
                    view,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                )
                view.requestFocus()
            }
            coverSystemBars()
        }
    }

    private fun elapsed(): Long = playedMillis + (runningSince?.let { SystemClock.uptimeMillis() - it } ?: 0L)

    fun start() {
        if (intro == null || runningSince != null) return
        runningSince = SystemClock.uptimeMillis()
        handler.post(tick)
    }

    fun stop() {
        playedMillis = elapsed()
        runningSince = null
        handler.removeCallbacks(tick)
    }

    /** Paints the status and navigation bars in the intro's colour while the cover shows. */
    fun coverSystemBars() {
        if (intro == null) return
        val window = activity.window
        if (barColors == null) barColors = window.statusBarColor to window.navigationBarColor
        window.statusBarColor = PriviraIntroView.BACKGROUND
        window.navigationBarColor = PriviraIntroView.BACKGROUND
    }

    fun saveState(outState: Bundle) {
        outState.putLong(KEY, if (intro == null) DURATION_MS else elapsed())
    }

    fun dispose() {
        stop()
    }

    private fun finish() {
        val view = intro ?: return
        stop()
        intro = null
        (view.parent as? ViewGroup)?.removeView(view)
        // The bars go back to what they were, and the screens may paint them from here on.
        barColors?.let { (status, navigation) ->
            activity.window.statusBarColor = status
            activity.window.navigationBarColor = navigation
        }
        playedMillis = DURATION_MS
        onFinish()
    }

    private companion object {
        const val KEY = "launchSplashPlayedMillis"
        // The intro's last phase ends at 2.15 s; the cover holds its final frame briefly after.
        const val DURATION_MS = 2_400L
        const val FRAME_MS = 16L
    }
}
