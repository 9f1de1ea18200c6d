/*
 * Unit-checks the pure validation helpers: Protocol's format checks, AuthorizationGate,
 * NewsArticleLinks.safeUrl and SessionTokens lifetimes. Each is probed with values just inside and
 * just outside a boundary.
 */
package com.privira.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun protocolAcceptsOnlyWellFormedValues() {
        // Symbols must be uppercase, start with a letter and hold at most one dot; 16 letters is
        // already too long.
        assertTrue(Protocol.isSymbol("AAPL") && Protocol.isSymbol("BRK.B"))
        assertFalse(Protocol.isSymbol("aapl") || Protocol.isSymbol("1ABC") || Protocol.isSymbol("A.B.C") || Protocol.isSymbol("ABCDEFGHIJKLMNOP"))
        // Dates must be real calendar days with zero-padded parts, so a leap day passes only in a
        // leap year.
        assertTrue(Protocol.isSessionDate("2024-02-29"))
        assertFalse(Protocol.isSessionDate("2023-02-29") || Protocol.isSessionDate("2024-2-01"))
        // Cutoffs must end in Z with a valid hour, and fractional seconds down to nanoseconds are
        // allowed.
        assertTrue(Protocol.isCutoff("2024-05-01T14:30:00Z") && Protocol.isCutoff("2024-05-01T14:30:00.123456789Z"))
        assertFalse(Protocol.isCutoff("2024-05-01T14:30:00+01:00") || Protocol.isCutoff("2024-05-01T25:30:00Z"))
        assertTrue(Protocol.isCapsuleId("dcv_" + "a".repeat(64)))
        assertFalse(Protocol.isCapsuleId("dcv_" + "A".repeat(64)))
    }

    @Test
    fun authorizationGateNeedsTheSameRequestAndStateWithinTenMinutes() {
        // The window is inclusive: exactly 600,000 ms after the start passes, one ms more fails,
        // and a time before the start fails. Mismatched, null or empty values also fail.
        assertTrue(AuthorizationGate.matches("r1", "r1", "s1", "s1", 1_000, 601_000))
        assertFalse(AuthorizationGate.matches("r1", "r1", "s1", "s1", 1_000, 601_001))
        assertFalse(AuthorizationGate.matches("r1", "r1", "s1", "s1", 1_000, 999))
        assertFalse(AuthorizationGate.matches("r1", "r2", "s1", "s1", 0, 0))
        assertFalse(AuthorizationGate.matches("r1", "r1", null, null, 0, 0))
        assertFalse(AuthorizationGate.matches("", "", "s1", "s1", 0, 0))
    }

    @Test
    fun safeUrlKeepsOnlyPublicHttpsLinks() {
        val good = "https://news.example.com/a?b=1"
        assertEquals(good, NewsArticleLinks.safeUrl(good))
        // An explicit port 443 is kept. The rejected list covers plain http, user info, other
        // ports, local and private hosts, spaces, empty labels, backslashes and non-http schemes.
        assertEquals("https://news.example.com:443/a", NewsArticleLinks.safeUrl("https://news.example.com:443/a"))
        listOf(
            "http://news.example.com/a", "https://user@news.example.com/a", "https://news.example.com:8443/a",
            "https://localhost/a", "https://printer.local/a", "https://10.0.0.1/a", "https://news.example.com/a b",
            "https://news..example.com/a", "https://news.example.com\\a", "javascript:alert(1)",
        ).forEach { assertNull(it, NewsArticleLinks.safeUrl(it)) }
    }

    @Test
    fun sessionTokensBoundTheirLifetimes() {
        // Lifetimes are in seconds and times in ms: 1,000,000 plus 300 s gives 1,300,000, and the
        // refresh token ends at 1,000,000 plus 3,600,000, which is 4,600,000.
        val tokens = SessionTokens.issued("a".repeat(20), "r".repeat(20), 300, 3_600, 1_000_000)
        assertEquals(1_300_000, tokens.accessExpiresAt)
        // The access token counts as stale 30 s before it expires.
        assertTrue(tokens.accessUsable(1_269_999))
        assertFalse(tokens.accessUsable(1_270_000))
        // A time before issue is not usable either.
        assertFalse(tokens.accessUsable(999_999))
        assertTrue(tokens.refreshUsable(4_599_999))
        assertFalse(tokens.refreshUsable(4_600_000))
        // An access lifetime of 301 s is rejected, as are a too-short access token and a refresh
        // token containing spaces.
        assertThrows(IllegalArgumentException::class.java) { SessionTokens.issued("a".repeat(20), "r".repeat(20), 301, 3_600, 1) }
        assertThrows(IllegalArgumentException::class.java) { SessionTokens.issued("short", "r".repeat(20), 60, 3_600, 1) }
        assertThrows(IllegalArgumentException::class.java) { SessionTokens.issued("a".repeat(20), "r r".repeat(10), 60, 3_600, 1) }
    }
}
