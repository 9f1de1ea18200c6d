package com.privira.android

import java.io.IOException
import java.util.concurrent.TimeoutException

/** A push token that could not be had; the message is fit to show, retryable says whether to try again. */
class PushTokenFailure(message: String, val retryable: Boolean) : Exception(message) {
    companion object {
        fun pending() = PushTokenFailure(
            "Notification registration is still pending. Privira will retry when a connection is available.",
            retryable = true,
        )

        /** Connection and time-out failures anywhere in the cause chain are retryable; anything else is not. */
        fun from(error: Throwable?): PushTokenFailure {
            if (error is PushTokenFailure) return error
            val transient = generateSequence(error) { it.cause }.take(8)
                .any { it is IOException || it is TimeoutException }
            return if (transient) pending()
            else PushTokenFailure("This device could not register for notifications. Please try again later.", retryable = false)
        }
    }
}
