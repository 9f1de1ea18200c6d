/*
 * Checks the client rules against MockWebServer, whose URLs replace the API and auth bases through
 * system properties. Each answer queues one response, and the server hands them out in order. The
 * tests map statuses and error codes to messages and exception types, reject malformed bodies and
 * paths, and check how AuthManager stores, refreshes and discards its session.
 */
package com.privira.android

import org.robolectric.RuntimeEnvironment
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientRulesTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server.start()
        // Set before any client is built in the test, so the clients pick up these URLs.
        System.setProperty("privira.api.url", server.url("/mobile/v1/").toString())
        System.setProperty("privira.auth.url", server.url("/mobile/v1/auth/").toString())
    }

    @After
    fun stop() = server.shutdown()

    /**
     * With no body, sends {"error":{"code":code}}; a null code is dropped by org.json's put,
     * leaving an empty error object.
     */
    private fun answer(status: Int, code: String? = null, body: String? = null, type: String = "application/json") =
        server.enqueue(MockResponse().setResponseCode(status).setHeader("Content-Type", type)
            .setBody(body ?: JSONObject().put("error", JSONObject().put("code", code)).toString()))

    /**
     * expiresIn is typed Any so a test can send a fractional value.
     */
    private fun tokens(access: String = "a".repeat(24), expiresIn: Any = 300) = JSONObject().put("accessToken", access)
        .put("refreshToken", "r".repeat(24)).put("expiresIn", expiresIn).put("refreshExpiresIn", 3_600).toString()

    /**
     * Returns what the block threw, or null if it finished.
     */
    private fun failure(block: suspend () -> Unit): Throwable? = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test
    fun apiErrorsMapToTheirMessages() {
        val auth = AuthManager(context)
        // Consumed by the sign-in, so the queue is empty before the API calls begin.
        answer(200, body = tokens())
        runBlocking { auth.signIn("ada@example.com", "password-long") }
        val api = ApiClient(auth)
        // The same 409 without a code gets one message here and another at 772, so the message
        // depends on the path as well as the code.
        answer(409)
        assertEquals("Your watchlist is full. Remove a ticker before adding another.", failure { api.request("me/watchlist/pins/AAPL", "PUT") }?.message)
        answer(409, "DEVICE_LIMIT")
        assertEquals("This account has reached its registered device limit.", failure { api.request("notifications/devices/x", "PUT") }?.message)
        answer(409)
        assertEquals("Your settings changed. Refresh and try again.", failure { api.request("notifications/preferences", "PUT") }?.message)
        answer(403, "MOBILE_ACCOUNT_NOT_ALLOWED")
        assertTrue(failure { api.request("me") } is MobileAccountDenied)
        answer(503, "NEWS_UNAVAILABLE")
        assertEquals(503, (failure { api.request("news") } as ApiError).status)
        // A JSON array instead of an object counts as a transport failure.
        answer(200, body = "[]")
        assertTrue(failure { api.request("me") } is IOException)
        answer(401)
        assertTrue(failure { api.request("me") } is SessionExpired)
        // No answer is queued for this call; the path is refused as an argument error.
        assertTrue(failure { api.request("../me") } is IllegalArgumentException)
    }

    @Test
    fun authErrorsMapToTheirMessages() {
        val client = NativeAuthClient()
        answer(400, "AUTH_INVALID_INPUT")
        assertEquals("Enter your name, email and a password with at least 12 characters.", failure { client.request("register", JSONObject()) }?.message)
        answer(401, "AUTH_SESSION_EXPIRED")
        assertTrue(failure { client.request("refresh", JSONObject()) } is SessionExpired)
        answer(403, "AUTH_ACCOUNT_NOT_ALLOWED")
        assertTrue(failure { client.request("login", JSONObject()) } is MobileAccountDenied)
        // A JSON body labelled text/html is still rejected.
        answer(200, body = "{}", type = "text/html")
        assertTrue(failure { client.request("login", JSONObject()) } is IOException)
        // An endpoint name the auth client does not accept is refused.
        assertTrue(failure { client.request("delete-account", JSONObject()) } is IllegalArgumentException)
    }

    @Test
    fun sessionSurvivesARestartAndBadStoredStateReadsSignedOut() {
        // 300.5 is not a whole number of seconds, so this sign-in fails and stores nothing.
        answer(200, body = tokens(expiresIn = 300.5))
        assertTrue(failure { AuthManager(context).signIn("ada@example.com", "password-long") } is IOException)
        answer(200, body = tokens())
        runBlocking { AuthManager(context).signIn("ada@example.com", "password-long") }
        // A new AuthManager each time, so every read comes from TokenVault.
        assertTrue(AuthManager(context).signedIn)
        assertEquals("a".repeat(24), runBlocking { AuthManager(context).accessToken() })
        val stored = JSONObject(TokenVault(context).read()!!)
        // A stale access token is refreshed once and the new one is kept.
        val issued = stored.getLong("issuedAt") - 290_000
        TokenVault(context).write(stored.put("issuedAt", issued).put("accessExpiresAt", issued + 300_000).toString())
        answer(200, body = tokens(access = "b".repeat(24)))
        assertEquals("b".repeat(24), runBlocking { AuthManager(context).accessToken() })
        // Skips the two sign-in requests. The third being the refresh shows that the accessToken()
        // call at 806 made no request.
        repeat(2) { server.takeRequest() }
        assertEquals("/mobile/v1/auth/refresh", server.takeRequest().path)
        // A stored session with this version reads as signed out, and the vault is cleared.
        TokenVault(context).write(stored.put("version", 1).toString())
        assertFalse(AuthManager(context).signedIn)
        assertEquals(null, TokenVault(context).read())
    }
}
