/*
 * Drives MainActivity through its own screens against BackendStandIn, using the AppTest helpers.
 * The tests cover the launch intro, sign-in errors, account creation, password reset, sign-out,
 * session persistence, account rejection, the email-link return, back navigation and what a
 * recreated activity keeps. StaleTokenJobTest runs with short-lived access tokens to check the
 * refresh before a call.
 */
package com.privira.android

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import com.privira.stub.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Inherits a fresh backend for each test from AppTest, started before the test and shut down after
 * it.
 */
class AccountJobsTest : AppTest() {
    /**
     * The marker text used throughout to tell that the sign-in screen is showing.
     */
    private val signInHint = "Sign in to your account, or create one."

    @Test
    fun launchPlaysTheIntroThenShowsSignIn() {
        // Builds the activity directly instead of through launch(), which would idle past the
        // intro before it could be checked.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val decor = activity.window.decorView as ViewGroup
        assertNotNull(decor.findViewWithTag("privira-launch-splash"))
        assertEquals(PriviraIntroView.BACKGROUND, activity.window.statusBarColor)
        // 3 000 ms of looper time runs past LaunchSplash's 2 400 ms duration, so the cover is
        // removed.
        idle(3_000)
        assertNull(decor.findViewWithTag("privira-launch-splash"))
        assertTrue(shows(signInHint))
        // A recreated activity does not play the intro again.
        controller.recreate()
        // Once the intro has finished, saveState writes the full duration, so the recreated
        // LaunchSplash skips adding its view.
        assertNull((activity.window.decorView as ViewGroup).findViewWithTag("privira-launch-splash"))
    }

    @Test
    fun signInShowsTheServersMessageThenTheWatchlist() {
        launch()
        // The wrong password yields the server's message; Dismiss clears it so the second sign-in
        // starts clean.
        signIn(password = "wrong-password-123")
        assertTrue(shows("Check your email and password."))
        click("Dismiss")
        signIn()
        // The pin count comes from the watchlist the backend holds for the default account.
        assertTrue(shows("3 of 20 tickers pinned"))
        assertEquals("ava@example.com", activity.state.user?.getString("email"))
    }

    @Test
    fun createAccountChecksFieldsLocallyThenShowsTheNotice() {
        launch()
        type("Email", "dana@example.com")
        type("Password", "silver-birch-2025")
        click("Create account")
        assertTrue(shows("Enter your first name."))
        assertNull(backend.account("dana@example.com"))
        type("First name", "Dana")
        type("Last name", "Reyes")
        click("Create account")
        await("the notice") { activity.state.authMessage != null }
        assertTrue(shows("Check your email for the next step."))
        // The account starts unverified. single() also fails if more or fewer than one mail was
        // sent.
        assertFalse(backend.account("dana@example.com")!!.verified)
        assertEquals("dana@example.com", backend.mail.single().first)
    }

    @Test
    fun resetPasswordShowsTheNotice() {
        launch()
        type("Email", "ava@example.com")
        click("Reset password")
        await("the notice") { activity.state.authMessage != null }
        assertTrue(shows("If an eligible account uses that email, a password-reset link will arrive shortly."))
    }

    @Test
    fun signOutRevokesTheSessionAndWipesLocalState() {
        launch()
        signIn()
        // Keeps the refresh token from before sign-out to replay it at 543. A SessionExpired there
        // shows the server revoked it, not only that the device forgot it.
        val refresh = JSONObject(TokenVault(activity).read()!!).getString("refreshToken")
        // Sign out is reached from the Alerts tab.
        click("Alerts")
        click("Sign out")
        await("sign-in") { shows(signInHint) }
        assertNull(TokenVault(activity).read())
        assertNull(activity.state.user)
        val reuse = runCatching { runBlocking { NativeAuthClient().request("refresh", JSONObject().put("refreshToken", refresh)) } }
        assertTrue(reuse.exceptionOrNull() is SessionExpired)
    }

    @Test
    fun sessionIsKeptAcrossRestartsAndEndsWhenTheServerRejectsIt() {
        launch()
        signIn()
        // A full teardown and a fresh launch act as a restart; the session comes back only from
        // TokenVault.
        controller.pause().stop().destroy()
        launch()
        await("the watchlist") { shows("3 of 20 tickers pinned") }
        // A token the server does not know ends the session with its message.
        val stored = JSONObject(TokenVault(activity).read()!!)
        // A 40-character token the server never issued, so the next call is rejected and the
        // session ends.
        TokenVault(activity).write(stored.put("accessToken", "x".repeat(40)).toString())
        click("Refresh")
        await("sign-in") { shows(signInHint) }
        assertTrue(shows("Your session has expired. Sign in again to continue."))
    }

    @Test
    fun nonCustomerAccountReturnsToSignInWithItsMessage() {
        launch()
        // A non-customer account is turned away after sign-in, and nothing stays stored.
        signIn("admin@example.com", "admin-console-9900")
        await("sign-in") { shows(signInHint) }
        assertTrue(shows("The Android app is for customer accounts. Admin and owner accounts cannot access it."))
        assertFalse(AuthManager(activity).signedIn)
    }

    @Test
    fun emailLinkReturnShowsTheSignInNotice() {
        launch()
        // The redirect reaches the running activity as a new intent.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.privira.android:/oauth2redirect")))
        idle()
        assertTrue(shows("Sign in to continue after completing the email instructions."))
    }

    @Test
    fun backClosesTheTickerThenTheTabThenLeaves() {
        launch()
        signIn()
        click("AAPL")
        settled()
        assertTrue(shows("Native runs"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shows("3 of 20 tickers pinned"))
        click("Search")
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shows("3 of 20 tickers pinned"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationKeepsDraftsButNotThePassword() {
        launch()
        type("Email", "ava@example.com")
        type("Password", "harbor-lights-2024")
        type("First name", "Ava")
        controller.recreate()
        idle()
        val fields = listOf("Email", "Password", "First name").map { hint -> field(hint).text.toString() }
        assertEquals(listOf("ava@example.com", "", "Ava"), fields)
    }
}

/**
 * A separate class, because backend() is overridden once for every test in the class.
 */
class StaleTokenJobTest : AppTest() {
    // Access tokens live 31 s, so the app counts them stale after 1 s.
    override fun backend() = BackendStandIn(accessSeconds = 31)

    @Test
    fun staleAccessTokenIsRefreshedBeforeTheNextCall() {
        launch()
        signIn()
        val before = JSONObject(TokenVault(activity).read()!!).getString("accessToken")
        // Waits past the 1 s mark, so the stored access token counts as stale before Refresh is
        // clicked.
        Thread.sleep(1_200)
        click("Refresh")
        settled()
        // The token was replaced without surfacing an error or ending the session.
        assertNotEquals(before, JSONObject(TokenVault(activity).read()!!).getString("accessToken"))
        assertNull(activity.state.error)
        assertTrue(AuthManager(RuntimeEnvironment.getApplication()).signedIn)
    }
}
