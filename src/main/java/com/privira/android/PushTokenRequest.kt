/*
 * Fetches a push token through the given request, making up to three attempts with pauses of 1 s
 * and then 3 s between them. Each attempt is cut off after attemptTimeoutMs. A timed-out, null or
 * blank result counts as a pending failure.
 */
package com.privira.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

suspend fun requestPushToken(
    request: suspend () -> String?,
    attemptTimeoutMs: Long = 10_000,
    pause: suspend (Long) -> Unit = { delay(it) }
): String {
    require(attemptTimeoutMs in 1..30_000)
    val retryDelaysMs = listOf(1_000L, 3_000L)
    // One first attempt plus one attempt after each retry delay.
    for (retryIndex in 0..retryDelaysMs.size) {
        val failure = try {
            val value = withTimeoutOrNull(attemptTimeoutMs) { request() }
            if (!value.isNullOrBlank()) return value
            PushTokenFailure.pending()
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so that a cancelled caller stops at once and is never
            // retried.
            throw failure
        } catch (failure: PushTokenFailure) {
            failure
        } catch (failure: Exception) {
            PushTokenFailure.from(failure)
        }
        // Gives up on a non-retryable failure or after the third attempt fails, and rethrows that
        // failure.
        if (!failure.retryable || retryIndex == retryDelaysMs.size) throw failure
        pause(retryDelaysMs[retryIndex])
    }
    error("Push token retry exhausted.")
}
