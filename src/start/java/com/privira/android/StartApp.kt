// Starts the app the way Android would, in Robolectric, with the stand-ins in stubs/ in place of
// what can't be had here: the backend (com.privira.stub.BackendStandIn on 127.0.0.1) and
// Firebase Cloud Messaging. It is a start, not a test; surefire leaves it out of the default run:
//   mvn -B test -Dtest=StartApp [-Dprivira.start.email=ben@example.com -Dprivira.start.password=quiet-meadow-7788]
// It prints the visible texts and writes target/start-screen.png; with an account it also signs
// in, waits for the watchlist and writes target/start-watchlist.png.
package com.privira.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.privira.stub.BackendStandIn
import java.io.File
import java.io.FileInputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val backend = BackendStandIn().start()
        println("Backend stand-in at ${backend.url}")
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // the brand intro
            show(activity, "start-screen")
            val email = System.getProperty("privira.start.email")
                ?: return println("To sign in, add -Dprivira.start.email=… -Dprivira.start.password=… (accounts: README.md)")
            // Robolectric's native graphics look up their JNI classes (java.nio buffers, FileDescriptor) the first time
            // a decode needs them; when that is on a logo loader thread the lookup can fail ("JniConstants: Class not
            // found") and abort the JVM. So decode a small real PNG through a file descriptor here, on the main
            // thread, before signing in loads the logos (an empty decode needs none of those classes).
            val warmUp = File.createTempFile("warm-up", ".png")
            warmUp.outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            FileInputStream(warmUp).use { BitmapFactory.decodeFileDescriptor(it.fd) }
            warmUp.delete()
            println("Signing in as $email")
            activity.authSignIn(email, System.getProperty("privira.start.password").orEmpty())
            // Network calls run on OkHttp's threads and come back through the main looper.
            val deadline = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < deadline && !settled(activity.state)) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
            val state = activity.state
            println("signedIn=${state.signedIn} user=${state.user?.optString("email")} error=${state.error} notice=${state.authMessage}")
            println("watchlist=${state.watchlist}")
            state.markets.forEach { (symbol, view) ->
                println("$symbol price=${view.opt("price")} bars=${view.optJSONArray("chart")?.length()} availability=${view.opt("availability")} " +
                    "assessment=${view.opt("assessment")} runs=${view.optJSONArray("nativeRuns")?.length()} reasons=${view.opt("nativeReasons")} " +
                    "chartReasons=${view.opt("chartReasons")} report=${view.opt("comprehensiveReportReasonCodes")}")
            }
            show(activity, "start-watchlist")
        } finally {
            backend.shutdown()
        }
    }

    private fun settled(state: AppState): Boolean {
        if (state.error != null || state.authMessage != null) return true
        val pins = state.watchlist?.optJSONArray("pins") ?: return false
        return state.loading.isEmpty() && (0 until pins.length()).all { pins.getJSONObject(it).getString("symbol") in state.markets }
    }

    private fun show(activity: MainActivity, name: String) {
        val root = activity.window.decorView
        println("---- $name: visible texts ----")
        texts(root).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- wrote ${file.path} (${root.width}x${root.height}) ----")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.let { "[$it]" } ?: "").filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
