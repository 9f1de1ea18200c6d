/*
 * A base class that starts a fresh BackendStandIn before each test and shuts it down after. launch
 * builds MainActivity and idles past the intro. The helpers find views that are actually shown,
 * click and type through them, and await conditions by alternating real sleeps with main-looper
 * time, so callbacks from network threads get delivered.
 */
package com.privira.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.privira.stub.BackendStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the app from its own start against the backend stand-in, driving the screens' own controls. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendStandIn
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /**
     * Subclasses override this to start a backend with other settings, for example a short token
     * lifetime.
     */
    open fun backend() = BackendStandIn()

    @Before
    fun startBackend() {
        backend = backend().start()
    }

    @After
    fun stopBackend() = backend.shutdown()

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // 3 000 ms covers the 2 400 ms intro, so tests start on the first real screen.
        idle(3_000)
        return activity
    }

    /**
     * Advances the main looper's clock by millis and runs whatever tasks fall due in that window.
     */
    fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets the main looper and the network threads run until [done] holds. */
    fun await(what: String, done: () -> Boolean) {
        // The 15 s deadline is wall-clock time. A timeout fails with the texts then on screen.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what; screen: ${texts()}")
            // The sleep gives network threads real time to answer; idle then runs the callbacks
            // they posted to the main looper.
            Thread.sleep(20)
            idle(20)
        }
    }

    fun settled() = await("work to finish") { activity.state.loading.isEmpty() }

    /**
     * Skips anything not shown, including children of a hidden parent. The list runs parent first,
     * then its children in order.
     */
    fun shown(view: View = activity.window.decorView): List<View> =
        if (!view.isShown) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shown(group.getChildAt(it)) } } ?: emptyList())

    inline fun <reified T : View> views(): List<T> = shown().filterIsInstance<T>()

    fun texts(): List<String> = views<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    fun shows(text: String) = texts().any { text in it }

    /**
     * Takes the last exact match in that order, the one latest in the tree.
     */
    fun view(text: String): TextView = views<TextView>().lastOrNull { it.text.toString() == text }
        ?: throw AssertionError("No \"$text\" on screen: ${texts()}")

    /** Clicks the view showing [text], or its nearest clickable parent (a tile, a card). */
    fun click(text: String) {
        var target: View = view(text)
        while (!target.isClickable) target = target.parent as View
        // Fails when the click is not handled.
        check(target.performClick())
        idle()
    }

    /**
     * Matches the hint exactly and takes the first such field.
     */
    fun field(hint: String): EditText = views<EditText>().firstOrNull { it.hint?.toString() == hint }
        ?: throw AssertionError("No field \"$hint\" on screen: ${texts()}")

    fun type(hint: String, value: String) {
        field(hint).setText(value)
        idle()
    }

    /**
     * Waits for either an error or a loaded watchlist, so a failed sign-in returns rather than
     * timing out.
     */
    fun signIn(email: String = "ava@example.com", password: String = "harbor-lights-2024") {
        type("Email", email)
        type("Password", password)
        click("Sign in")
        await("the watchlist") {
            val state = activity.state
            // && binds tighter than ||, so this reads as: an error, or a watchlist with nothing
            // loading.
            state.error != null || state.watchlist != null && state.loading.isEmpty()
        }
    }
}
