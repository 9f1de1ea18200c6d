/*
 * Keeps one stored session of access and refresh tokens, obtained through login and refresh
 * requests. Transport JSON is checked by tokens, persisted by save and read back by loadState. A
 * Mutex shared across the process serializes login and refresh, while a shared lock guards storage
 * and a generation counter. Each network path captures the generation before its request and saves
 * only if no clear has advanced it since.
 */
package com.privira.android

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlinx.coroutines.CancellationException

class AuthManager(context: Context) {
    private val vault = TokenVault(context)
    private val legacyPending = TokenVault(context, "pending_authorization")
    private val transport = NativeAuthClient()

    /**
     * Malformed text, a missing key or a version other than 2 wipes both stores and yields null,
     * so a bad record reads as signed out.
     */
    private fun loadState(): SessionTokens? = try {
        vault.read()?.let { text ->
            val json = JSONObject(text)
            require(json.optInt("version") == 2)
            SessionTokens(
                accessToken = json.getString("accessToken"),
                refreshToken = json.getString("refreshToken"),
                issuedAt = json.getLong("issuedAt"),
                accessExpiresAt = json.getLong("accessExpiresAt"),
                refreshExpiresAt = json.getLong("refreshExpiresAt")
            )
        }
    } catch (_: Exception) {
        vault.clear()
        legacyPending.clear()
        null
    }

    private fun save(value: SessionTokens) {
        vault.write(
            JSONObject()
                .put("version", 2)
                .put("accessToken", value.accessToken)
                .put("refreshToken", value.refreshToken)
                .put("issuedAt", value.issuedAt)
                .put("accessExpiresAt", value.accessExpiresAt)
                .put("refreshExpiresAt", value.refreshExpiresAt)
                .toString()
        )
    }

    /**
     * Values must already be strings and integral numbers, so a fractional lifetime such as 3600.5
     * fails the require; every failure becomes the same IOException.
     */
    private fun tokens(value: JSONObject): SessionTokens = try {
        val accessToken = value.get("accessToken") as String
        val refreshToken = value.get("refreshToken") as String
        val expiresIn = value.get("expiresIn")
        val refreshExpiresIn = value.get("refreshExpiresIn")
        require(expiresIn is Int || expiresIn is Long)
        require(refreshExpiresIn is Int || refreshExpiresIn is Long)
        SessionTokens.issued(
            access = accessToken,
            refresh = refreshToken,
            expires = expiresIn.toLong(),
            refreshExpires = refreshExpiresIn.toLong(),
            now = System.currentTimeMillis()
        )
    } catch (_: Exception) {
        throw IOException("Corvanta returned an invalid session. Please try again.")
    }

    /**
     * True only if a stored session's refresh token is still usable now; an expired access token
     * alone does not sign the user out.
     */
    val signedIn: Boolean
        get() = synchronized(sessionLock) {
            loadState()?.refreshUsable(System.currentTimeMillis()) == true
        }

    internal val sessionEpoch: Int
        get() = synchronized(sessionLock) { generation }

    suspend fun signIn(email: String, password: String) {
        refreshMutex.withLock {
            // Clearing first discards any previous session and advances generation; the value
            // captured here is what the save below must still match.
            val epoch = synchronized(sessionLock) {
                clear()
                generation
            }
            val value = transport.request(
                "login",
                JSONObject().put("email", email).put("password", password)
            )
            val session = tokens(value)
            // A cancelled caller stops here before touching storage.
            currentCoroutineContext().ensureActive()
            synchronized(sessionLock) {
                // If clear ran during the request, generation moved on, for example from 4 to 5,
                // so the new tokens are dropped.
                if (epoch != generation) throw SessionExpired()
                save(session)
                legacyPending.clear()
            }
        }
    }

    suspend fun register(email: String, password: String, firstName: String, lastName: String): String {
        transport.request(
            "register",
            JSONObject().put("email", email).put("password", password).put("firstName", firstName).put("lastName", lastName)
        )
        return "Check your email for the next step. If you already have an account, sign in or request a password reset."
    }

    suspend fun resetPassword(email: String): String {
        transport.request("password-reset", JSONObject().put("email", email))
        return "If an eligible account uses that email, a password-reset link will arrive shortly."
    }

    /**
     * The mutex is held across the refresh request, so a second caller waits and then finds the
     * newly saved access token usable instead of refreshing again.
     */
    suspend fun accessToken(): String = refreshMutex.withLock {
        val (current, epoch) = synchronized(sessionLock) { loadState() to generation }
        if (current == null || !current.refreshUsable(System.currentTimeMillis())) throw SessionExpired()
        if (current.accessUsable(System.currentTimeMillis())) return current.accessToken
        val refreshed = tokens(transport.request("refresh", JSONObject().put("refreshToken", current.refreshToken)))
        currentCoroutineContext().ensureActive()
        synchronized(sessionLock) {
            if (epoch != generation) throw SessionExpired()
            save(refreshed)
        }
        refreshed.accessToken
    }

    /**
     * Monitors are reentrant, so clearIfCurrent can call this while already holding the lock.
     */
    fun clear() {
        synchronized(sessionLock) {
            generation++
            vault.clear()
            legacyPending.clear()
        }
    }

    /**
     * Clears only if no other clear happened since the caller read sessionEpoch; cleanup runs
     * while the lock is held.
     */
    internal fun clearIfCurrent(expectedEpoch: Int, cleanup: () -> Unit): Boolean = synchronized(sessionLock) {
        if (expectedEpoch != generation) false else {
            clear()
            cleanup()
            true
        }
    }

    suspend fun endSession() {
        // The token read and the local clear share one lock, so the session is gone locally before
        // the network call, which does not take refreshMutex.
        val refresh = synchronized(sessionLock) {
            val token = loadState()?.refreshToken
            clear()
            token
        }
        if (refresh != null) {
            try {
                transport.request("logout", JSONObject().put("refreshToken", refresh))
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // Local sign-out has already completed; revocation is best-effort.
            }
        }
    }

    fun dispose() {
        transport.cancelAll()
    }

    companion object {
        const val ISSUER = "https://auth.corvanta.example/realms/corvanta"
        /**
         * Companion members are shared by every AuthManager instance, so separate managers still
         * serialize refreshes and see one generation.
         */
        private val refreshMutex = Mutex()
        private val sessionLock = Any()
        // Bumped on every clear so in-flight requests can detect a replaced session.
        private var generation = 0
    }
}
