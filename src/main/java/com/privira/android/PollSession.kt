/*
 * Starts the session or notification settings load once, then polls until the coroutine is
 * cancelled.
 */
package com.privira.android

import kotlinx.coroutines.delay

internal suspend fun MainActivity.pollSession() {
    if (auth.signedIn && state.user == null && jobs["auth"]?.isActive != true) loadSession()
    else if (auth.signedIn && state.user != null) loadNotificationSettings()
    while(true) {
        // Every 30 seconds, a signed-in user gets the watchlist and the selected market refreshed,
        // with force set.
        delay(30_000)
        if (auth.signedIn) {
            refreshWatchlist()
            selectedSymbol?.let { fetchMarket(it, true) }
        }
    }
}
