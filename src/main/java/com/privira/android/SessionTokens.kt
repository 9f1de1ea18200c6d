/*
 * Holds an access and refresh token pair with absolute expiry times in milliseconds. Construction
 * rejects tokens that are malformed or have out-of-range lifetimes. issued turns lifetimes given
 * in seconds into these absolute times.
 */
package com.privira.android

data class SessionTokens(
    val accessToken: String,
    val refreshToken: String,
    val issuedAt: Long,
    val accessExpiresAt: Long,
    val refreshExpiresAt: Long
) {
    init {
        listOf(accessToken, refreshToken).forEach {
            require(it.length in 20..16_384 && it.none(Char::isWhitespace))
        }
        // Access may live at most 300_000 ms (five minutes), and refresh at most 365 days.
        require(
            issuedAt > 0L &&
                accessExpiresAt > issuedAt &&
                accessExpiresAt - issuedAt <= 300_000L
        )
        require(refreshExpiresAt > issuedAt && refreshExpiresAt - issuedAt <= 31_536_000_000L)
    }

    /**
     * Usable from issuance until 30 s before expiry, e.g. issued at 0 and expiring at 300_000
     * gives 0..269_999.
     */
    fun accessUsable(now: Long): Boolean =
        now in issuedAt until accessExpiresAt - 30_000L
    fun refreshUsable(now: Long): Boolean = now < refreshExpiresAt

    companion object {
        fun issued(
            access: String,
            refresh: String,
            expires: Long,
            refreshExpires: Long,
            now: Long
        ): SessionTokens {
            require(expires in 1..300 && refreshExpires in 1..31_536_000)
            // addExact throws ArithmeticException on overflow instead of wrapping into a past
            // expiry.
            return SessionTokens(
                access,
                refresh,
                now,
                Math.addExact(now, expires * 1_000L),
                Math.addExact(now, refreshExpires * 1_000L)
            )
        }
    }
}
