/*
 * Serializes push-notification opt-in, refresh and opt-out through one process-wide mutex, driving
 * the token, device-registration and server-preference calls of PushRegistrationPorts. Each
 * operation captures the preference generation and the account, then calls sameAccount after every
 * suspending port call. A preference change cancels the work, and an account switch clears local
 * state and throws PushAccountChanged. Opt-in runs in two phases: commitPending marks it pending,
 * then finishOptIn registers the device and commits the enabled state, and refresh resumes an
 * interrupted pending opt-in.
 */
package com.privira.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PushRegistration(private val ports: PushRegistrationPorts) {
    suspend fun enable() = mutations.withLock {
        val generation = ports.generation
        val account = ports.currentAccountId()
        // A stored account that differs from the signed-in one means the local state is stale, so
        // it is wiped before aborting.
        if (ports.accountId != null && ports.accountId != account) { ports.clearLocal(); throw PushAccountChanged() }
        sameAccount(account, generation)
        if (!ports.commitPending(account, generation)) throw CancellationException("Notification preference changed.")
        finishOptIn(account, generation)
    }

    suspend fun refresh(): Boolean = mutations.withLock {
        if (!ports.enabled && !ports.pending) return@withLock false
        val account = ports.accountId ?: return@withLock false
        val generation = ports.generation
        sameAccount(account, generation)
        if (ports.pending) { finishOptIn(account, generation); return@withLock ports.enabled && ports.accountId == account }
        if (!ports.serverEnabled()) { ports.clearLocal(); return@withLock false }
        sameAccount(account, generation)
        val token = ports.firebaseToken(); sameAccount(account, generation)
        if (!ports.enabled || ports.accountId != account) return@withLock false
        ports.registerDevice(token); sameAccount(account, generation)
        // The server preference is checked both before and after registering, so an opt-out made
        // elsewhere during the token fetch still clears local state.
        if (!ports.serverEnabled()) { ports.clearLocal(); return@withLock false }
        sameAccount(account, generation)
        ports.enabled && ports.accountId == account
    }

    suspend fun disable() {
        val account = ports.accountId
        // Local state is cleared before waiting for the lock, so the device counts as opted out
        // even if the server calls below fail.
        ports.clearLocal()
        mutations.withLock {
            val generation = ports.generation
            val current = ports.currentAccountId()
            if (account != null && account != current) throw PushAccountChanged()
            sameAccount(current, generation)
            ports.disableServer(); sameAccount(current, generation)
            ports.deleteDevice(); sameAccount(current, generation)
        }
    }

    private suspend fun finishOptIn(account: String?, generation: Long) {
        val token = ports.firebaseToken(); sameAccount(account, generation)
        ports.registerDevice(token); sameAccount(account, generation)
        ports.enableServer(); sameAccount(account, generation)
        if (!ports.commitEnabled(account, generation)) throw CancellationException("Notification preference changed.")
    }

    // Aborts when the preference generation moved on or the signed-in account is no longer the expected one.
    private suspend fun sameAccount(account: String?, generation: Long) {
        if (generation != ports.generation) throw CancellationException("Notification preference changed.")
        val current = ports.currentAccountId()
        // The generation is checked again because it may change while currentAccountId suspends.
        if (generation != ports.generation) throw CancellationException("Notification preference changed.")
        if (current != account) { ports.clearLocal(); throw PushAccountChanged() }
    }

    /**
     * Because the mutex is held in the companion, all instances share one lock.
     */
    companion object { private val mutations = Mutex() }
}
