/*
 * Posts account requests as JSON to an auth endpoint and returns the parsed JSON reply to a
 * suspending caller. request bridges OkHttp's callback API onto a cancellable coroutine, so
 * cancelling the caller also cancels the HTTP call. Error replies are mapped by their error code
 * to SessionExpired, MobileAccountDenied or an ApiError carrying a user-facing message. Transport
 * and format problems surface as IOException. cancelAll acts on the one client that all requests
 * share.
 */
package com.privira.android

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class NativeAuthClient {
    /**
     * Redirects are not followed, so a 3xx reply reaches onResponse as unsuccessful and becomes an
     * ApiError. Retry on connection failure is off, so the client does not re-send a POST on its
     * own. The 60 s call timeout bounds the whole exchange.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .build()

    suspend fun request(operation: String, value: JSONObject): JSONObject {
        // Any other name throws IllegalArgumentException before a request is built, so only these
        // five paths under the base can be reached.
        require(operation in setOf("login", "refresh", "logout", "register", "password-reset"))
        // The system property privira.auth.url points sign-in at another server, such as the stand-in.
        val base = System.getProperty("privira.auth.url", "https://app.mobilebroker.example/mobile/v1/auth/")
        // The operation is appended directly to the base, so the base must end with a slash.
        val request = Request.Builder().url(base + operation)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .post(value.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // Suspends until one of the callbacks resumes the continuation. The isActive checks skip
        // resuming once the coroutine has been cancelled.
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the call, which then reports through onFailure,
            // where the inactive continuation is left untouched.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: okhttp3.Call, error: IOException) {
                    // The underlying IOException is replaced by a fixed user-facing message, and
                    // its cause is not attached.
                    if (continuation.isActive) continuation.resumeWithException(IOException("Could not reach Veltrano. Check your connection and retry."))
                }

                override fun onResponse(call: okhttp3.Call, response: Response) {
                    // use closes the response on every path, including the early return and any
                    // thrown error.
                    response.use {
                        if (!continuation.isActive) return
                        try {
                            val source = response.body?.source() ?: throw IOException("Account services returned no data.")
                            // Reject bodies larger than 256 KiB.
                            if (source.request(262145L)) {
                                throw IOException("Account services returned an invalid response.")
                            }
                            // An unparseable body becomes null instead of failing here, so an
                            // error status with a non-JSON body still reaches the mapping below.
                            val parsed = try { JSONObject(source.readUtf8()) } catch (_: Exception) { null }
                            if (!response.isSuccessful) {
                                // Example: a body of {"error":{"code":"AUTH_SESSION_EXPIRED"}}
                                // throws SessionExpired. With no JSON body or no code, code is
                                // empty and the generic unavailable message is used.
                                val code = parsed?.optJSONObject("error")?.optString("code").orEmpty()
                                if (code == "AUTH_SESSION_EXPIRED") throw SessionExpired()
                                if (code == "AUTH_ACCOUNT_NOT_ALLOWED") throw MobileAccountDenied()
                                val message = when (code) {
                                    "AUTH_INVALID_CREDENTIALS" -> "Check your email and password."
                                    "AUTH_INVALID_INPUT" -> if (operation == "register") "Enter your name, email and a password with at least 12 characters." else "Check the details and try again."
                                    "AUTH_ACCOUNT_SETUP_REQUIRED" -> "Verify your email and finish the emailed account instructions before signing in."
                                    "AUTH_RATE_LIMITED" -> "Too many attempts. Wait a minute and try again."
                                    else -> "Account services are temporarily unavailable. Please try again shortly."
                                }
                                // The HTTP status, the server code (possibly empty) and the chosen
                                // message travel together to the caller.
                                throw ApiError(response.code, code, message)
                            }
                            // A successful reply must both parse as JSON and declare an
                            // application/json content type. A missing header counts as a failure.
                            if (parsed == null || response.header("Content-Type")?.startsWith("application/json", ignoreCase = true) != true) {
                                throw IOException("Account services returned an unreadable response.")
                            }
                            continuation.resume(parsed)
                        } catch (error: Exception) {
                            // Errors thrown above, including SessionExpired and ApiError, reach
                            // the suspended caller through the continuation rather than escaping
                            // on the OkHttp thread.
                            if (continuation.isActive) continuation.resumeWithException(error)
                        }
                    }
                }
            })
        }
    }

    /**
     * Cancelled calls fail through onFailure, so a request still waiting resumes with the
     * connection error message.
     */
    fun cancelAll() = client.dispatcher.cancelAll()
}
