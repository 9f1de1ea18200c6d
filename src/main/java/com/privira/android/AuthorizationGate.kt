/*
 * Accepts a returned authorization only when request and state match non-blank expected values and
 * its age is 0 to 600_000.
 */
package com.privira.android

object AuthorizationGate {
    fun matches(
        expectedRequest: String,
        returnedRequest: String,
        expectedState: String?,
        returnedState: String?,
        createdAt: Long,
        now: Long
    ): Boolean = expectedRequest.isNotBlank() &&
        expectedRequest == returnedRequest &&
        !expectedState.isNullOrBlank() &&
        expectedState == returnedState &&
        now - createdAt in 0..600_000
}
