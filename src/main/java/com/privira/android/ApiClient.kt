/*
 * Sends authenticated JSON requests to a configurable base URL through one shared OkHttp client
 * and suspends the caller until a parsed JSONObject or an exception arrives. The request method
 * checks the relative path, gets a bearer token from the AuthManager, and builds the URL, body and
 * headers before enqueueing the call. The callback turns 401 into SessionExpired and two 403 codes
 * into MobileAccountDenied. Other failing statuses become ApiError with user-facing text.
 * Cancelling the coroutine cancels its call, and cancelAll cancels every call on the client.
 */
package com.privira.android

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class ApiClient(private val auth: AuthManager) {
    /**
     * BASE_URL is a getter, so the property is read again on each request. Paths are appended as
     * plain text, so the base must end with a slash.
     */
    companion object {
        // The system property privira.api.url points the app at another server, such as the stand-in.
        val BASE_URL: String get() = System.getProperty("privira.api.url", "https://app.norvale.example/mobile/v1/")
    }

    /**
     * With redirects off, a 3xx response is not followed and ends in the generic ApiError branch.
     * Failed connections are not retried, and callTimeout caps the whole exchange at 75 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(75, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    suspend fun request(
        path: String,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        json: JSONObject? = null
    ): JSONObject {
        // This check fails with IllegalArgumentException before any token is fetched. For example,
        // "me/watchlist" passes, while "/me" and "a/../b" fail. Characters such as "?" and "=" are
        // rejected, so parameters must go through query.
        require(path.matches(Regex("[A-Za-z0-9_./-]+")) && !path.contains("..") && !path.startsWith("/"))
        val token = auth.accessToken()
        val url = (BASE_URL + path).toHttpUrl().newBuilder()
        // addQueryParameter percent-encodes each key and value.
        query.forEach { url.addQueryParameter(it.key, it.value) }
        // OkHttp rejects POST and PUT without a body, so those two always send one, with an empty
        // string when json is null. DELETE sends a body only when json is given, and every other
        // method sends none.
        val body = when (method) {
            "PUT" -> (json?.toString().orEmpty()).toRequestBody("application/json; charset=utf-8".toMediaType())
            "POST" -> (json?.toString().orEmpty()).toRequestBody("application/json; charset=utf-8".toMediaType())
            "DELETE" -> json?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
            else -> null
        }
        val request = Request.Builder()
            .url(url.build())
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .method(method, body)
            .build()
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the HTTP call, so no work continues for a caller
            // that has gone away.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The isActive check prevents a second resume after cancellation. The original
                    // exception detail is replaced by a fixed message.
                    if (continuation.isActive) continuation.resumeWithException(IOException("Could not reach Norvale. Check your connection and retry."))
                }
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path, including the early return and thrown
                    // exceptions.
                    response.use {
                        if (!continuation.isActive) return
                        try {
                            // A 401 is handled before the body is read.
                            if (response.code == 401) throw SessionExpired()
                            val source = response.body?.source() ?: throw IOException("The server returned no data.")
                            // Refuse bodies larger than 12 MiB before reading them.
                            if (source.request(12L * 1024L * 1024L + 1L)) throw IOException("The server response exceeds the supported size.")
                            val bytes = source.readUtf8()
                            // A body that is not JSON becomes null instead of throwing, so failing
                            // responses still get a message based on the status.
                            val parsed = try { JSONObject(bytes) } catch (exception: Exception) { null }
                            if (!response.isSuccessful) {
                                // The code is read from {"error":{"code":...}} and is empty when
                                // that object is missing.
                                val error = parsed?.optJSONObject("error")?.optString("code").orEmpty()
                                if (response.code == 403 && error in setOf("MOBILE_ACCOUNT_NOT_ALLOWED", "CUSTOMER_ACCESS_REQUIRED")) throw MobileAccountDenied()
                                // The first matching branch wins. For example, a 400 with
                                // DEVICE_LIMIT gets the 400 text, because the status check comes
                                // before that code. A 409 on "me/watchlist/x" gets the watchlist
                                // text.
                                val safe = when {
                                    error == "INVALID_NEWS_CURSOR" -> "Refresh Norvale News to load the latest articles."
                                    error == "NEWS_UNAVAILABLE" -> "News is temporarily unavailable. Please try again shortly."
                                    error == "NEWS_TICKER_UNAVAILABLE" -> "Ticker news is unavailable. Choose All, Tech or Finance to read the available stories."
                                    error == "MOBILE_ACCOUNT_NOT_ALLOWED" -> "The Android app is for customer accounts. Admin and owner accounts cannot access it."
                                    error == "AUTHORIZATION_UNAVAILABLE" -> "Account access could not be verified. Please try again shortly."
                                    error == "AI_NOT_CONFIGURED" -> "Athena is temporarily unavailable. Please try again later."
                                    error == "NOTIFICATIONS_NOT_CONFIGURED" -> "Push service not configured. Firebase needs to be connected on the server."
                                    response.code == 400 -> "Check the ticker, date or request and try again."
                                    response.code == 403 -> "This account does not have access. Check its verification and membership."
                                    error == "DEVICE_LIMIT" -> "This account has reached its registered device limit."
                                    error == "DEVICE_REGISTRATION_REQUIRED" -> "Register this device before enabling notifications."
                                    response.code == 409 && path.startsWith("me/watchlist") -> "Your watchlist is full. Remove a ticker before adding another."
                                    response.code == 409 -> "Your settings changed. Refresh and try again."
                                    response.code == 429 -> "Please wait a moment before trying again."
                                    response.code == 503 -> "The requested Norvale service is temporarily unavailable."
                                    else -> "Norvale could not complete this request (${response.code})."
                                }
                                throw ApiError(response.code, error, safe)
                            }
                            // A success with an unreadable body throws here, and the catch below
                            // passes that exception to the caller.
                            continuation.resume(parsed ?: throw IOException("The server returned an unreadable response."))
                        } catch (exception: Exception) {
                            // SessionExpired, MobileAccountDenied, ApiError and IOException all
                            // reach the awaiting caller through this single catch.
                            if (continuation.isActive) continuation.resumeWithException(exception)
                        }
                    }
                }
            })
        }
    }

    /**
     * OkHttp reports a cancelled call through onFailure, so a request still waiting resumes with
     * the connection-error IOException.
     */
    fun cancelAll() = client.dispatcher.cancelAll()
}
