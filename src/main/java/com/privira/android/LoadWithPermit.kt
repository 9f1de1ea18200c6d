package com.privira.android

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Loads market data for the symbol while holding a permit from sem
internal suspend fun MainActivity.loadWithPermit(sem: Semaphore, symbol: String, forceMarkets: Boolean) {
    // withPermit releases the permit even when loading throws or is cancelled.
    sem.withPermit { loadMarketData(symbol, forceMarkets) }
}
