/*
 * Loads market data for each pinned symbol concurrently, at most two at a time through one shared
 * semaphore.
 */
package com.privira.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.refreshPins(activity: MainActivity, pins: Set<String>, forceMarkets: Boolean) {
    val semaphore = Semaphore(2) // At most two symbols load at once
    val deferred = pins.map { symbol ->
        async { activity.loadWithPermit(semaphore, symbol, forceMarkets) }
    }
    // Suspends until every load finishes, and throws if any load fails; an empty set returns at
    // once.
    deferred.awaitAll()
}
