/*
 * Exercises PushRegistration against an in-memory ports object, plus requestPushToken,
 * PushRecoveryPolicy and DefaultWatchlist.seed. Ports keeps every state field plainly and logs its
 * side effects. Assertions can thus check both the final flags and the exact order of token,
 * device, server and clear calls. commitPending and commitEnabled succeed only while the observed
 * generation still equals the current one. clearLocal bumps the generation, so any commit that
 * began before a clear is refused.
 */
package com.privira.android

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PushRulesTest {
    /** Ports over plain fields; each call is logged in order. */
    private class Ports(var account: String? = "acct") : PushRegistrationPorts {
        val log = mutableListOf<String>()
        var server = false
        override var generation = 0L
        override var accountId: String? = null
        override var enabled = false
        override var pending = false
        /**
         * Records the account and marks the opt-in pending only if no clear happened since the
         * generation was read, and returns whether it committed.
         */
        override fun commitPending(account: String?, observedGeneration: Long) =
            (observedGeneration == generation).also { if (it) { accountId = account; pending = true } }
        override fun commitEnabled(account: String?, observedGeneration: Long) =
            (observedGeneration == generation).also { if (it) { pending = false; enabled = true } }
        override fun clearLocal() { log += "clear"; accountId = null; enabled = false; pending = false; generation++ }
        override suspend fun serverEnabled() = server
        override suspend fun currentAccountId() = account
        override suspend fun firebaseToken() = "token".also { log += "token" }
        override suspend fun registerDevice(token: String) { log += "device" }
        override suspend fun deleteDevice() { log += "delete" }
        override suspend fun enableServer() { log += "enable"; server = true }
        override suspend fun disableServer() { log += "disable"; server = false }
    }

    @Test
    fun enableRegistersTheDeviceBeforeTheServerOptIn() = runBlocking {
        val ports = Ports()
        PushRegistration(ports).enable()
        // The device is registered with the fetched token before the server opt-in is enabled, and
        // the pending mark is gone at the end.
        assertEquals(listOf("token", "device", "enable"), ports.log)
        assertTrue(ports.enabled && !ports.pending && ports.accountId == "acct")
    }

    @Test
    fun anotherAccountAbortsAndDropsLocalState() = runBlocking {
        val ports = Ports().apply { accountId = "old"; enabled = true }
        // Local state held for another account makes enable throw PushAccountChanged after nothing
        // but a clear; no token is requested.
        assertThrows(PushAccountChanged::class.java) { runBlocking { PushRegistration(ports).enable() } }
        assertEquals(listOf("clear"), ports.log)
        assertFalse(ports.enabled)
    }

    @Test
    fun refreshFinishesAPendingOptInAndDropsOneTheServerForgot() = runBlocking {
        val pending = Ports().apply { accountId = "acct"; pending = true }
        // refresh completes a pending local opt-in and returns true. If the server has forgotten a
        // locally enabled opt-in, refresh clears local state and returns false. It also returns
        // false when nothing is registered.
        assertTrue(PushRegistration(pending).refresh())
        assertEquals(listOf("token", "device", "enable"), pending.log)
        val forgotten = Ports().apply { accountId = "acct"; enabled = true }
        assertFalse(PushRegistration(forgotten).refresh())
        assertEquals(listOf("clear"), forgotten.log)
        assertFalse(PushRegistration(Ports()).refresh())
    }

    @Test
    fun disableClearsLocallyFirstThenTheServer() = runBlocking {
        val ports = Ports().apply { accountId = "acct"; enabled = true; server = true }
        PushRegistration(ports).disable()
        // Local state is dropped before the server is told, and the device is deleted last.
        assertEquals(listOf("clear", "disable", "delete"), ports.log)
    }

    @Test
    fun tokenRequestRetriesPendingFailuresTwiceAndStopsOnOthers() = runBlocking {
        val pauses = mutableListOf<Long>()
        var calls = 0
        // A token source that keeps returning null fails after three calls, with pauses of 1 s and
        // then 3 s between them, as a retryable PushTokenFailure.
        val failure = runCatching { requestPushToken({ calls++; null }, pause = { pauses += it }) }.exceptionOrNull()
        assertTrue(failure is PushTokenFailure && failure.retryable)
        assertEquals(3, calls)
        assertEquals(listOf(1_000L, 3_000L), pauses)
        calls = 0
        // An IOException on the first call is retried, and the second call's token is returned.
        assertEquals("t", requestPushToken({ if (calls++ == 0) throw IOException("offline") else "t" }, pause = {}))
        calls = 0
        // A SecurityException is not retried: one call, and a non-retryable failure.
        val fatal = runCatching { requestPushToken({ calls++; throw SecurityException("no") }, pause = {}) }.exceptionOrNull()
        assertTrue(fatal is PushTokenFailure && !fatal.retryable)
        assertEquals(1, calls)
    }

    @Test
    fun recoveryRetriesOnlyTransientFailuresFourTimes() {
        // The attempt index starts at zero: attempt 3 still retries and attempt 4 stops, allowing
        // four retries in all.
        assertTrue(PushRecoveryPolicy.retry(IOException(), 3))
        assertFalse(PushRecoveryPolicy.retry(IOException(), 4))
        // Status 408, 429 and 503 count as transient and a pending token failure retries, while a
        // 409 DEVICE_LIMIT and an IllegalStateException do not.
        assertTrue(listOf(408, 429, 503).all { PushRecoveryPolicy.retry(ApiError(it, "", ""), 0) })
        assertFalse(PushRecoveryPolicy.retry(ApiError(409, "DEVICE_LIMIT", ""), 0))
        assertTrue(PushRecoveryPolicy.retry(PushTokenFailure.pending(), 0))
        assertFalse(PushRecoveryPolicy.retry(IllegalStateException(), 0))
    }

    @Test
    fun defaultWatchlistSeedResumesWithWhatRemains() = runBlocking {
        // Saved progress lists symbols still to add. Here only QQQ is added: its duplicate and
        // XYZ, which is not a default, are skipped, and the server's AAPL stays as it is.
        var progress: String? = "QQQ,XYZ,QQQ"
        val added = mutableListOf<String>()
        var server = setOf("AAPL")
        val pins = DefaultWatchlist.seed(server, { progress }, { progress = it }, { server }) { symbol ->
            added += symbol
            server = server + symbol
            server
        }
        assertEquals(listOf("QQQ"), added)
        assertEquals(setOf("AAPL", "QQQ"), pins)
        assertEquals("done", progress)
        // An account that already has pins and no progress is not new: nothing is added.
        progress = null
        // The read and add lambdas throw if called, which shows that neither runs for an account
        // with pins and no progress.
        DefaultWatchlist.seed(setOf("MSFT"), { progress }, { progress = it }, { error("no read") }) { error("no add") }
        assertEquals("done", progress)
    }

    @Test
    fun defaultWatchlistSeedKeepsAnAddThatLandedDespiteAnError() = runBlocking {
        var progress: String? = null
        var server = emptySet<String>()
        // The add for QQQ lands on the server but its reply is lost. seed keeps that pin anyway
        // and finishes with all three defaults.
        val pins = DefaultWatchlist.seed(server, { progress }, { progress = it }, { server }) { symbol ->
            server = server + symbol
            if (symbol == "QQQ") throw IOException("lost reply") else server
        }
        assertEquals(setOf("AAPL", "QQQ", "SPY"), pins)
        assertEquals("done", progress)
        progress = null
        server = emptySet()
        // When every add fails, the error propagates and progress keeps all three symbols for a
        // later resume.
        assertThrows(IOException::class.java) {
            runBlocking { DefaultWatchlist.seed(server, { progress }, { progress = it }, { server }) { throw IOException("down") } }
        }
        assertEquals("AAPL,QQQ,SPY", progress)
    }
}
