/*
 * Allows a retry only below attempt 4, for IOException, ApiError 408, 429 or 5xx, or a retryable
 * PushTokenFailure.
 */
package com.privira.android

import java.io.IOException

object PushRecoveryPolicy {
	fun retry(error: Exception, attempt: Int): Boolean {
		if (attempt >= 4) return false
		return if (error is PushTokenFailure) error.retryable
			else error is IOException ||
				(error is ApiError && (error.status == 408 || error.status == 429 || error.status in 500..599))
	}
}
