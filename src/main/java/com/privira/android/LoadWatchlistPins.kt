/*
 * Fetches the watchlist, keeps the raw response in result, and returns the validated pins as a
 * set.
 */
package com.privira.android

import kotlin.jvm.internal.Ref
import org.json.JSONObject

private suspend fun MainActivity.loadWatchlistPins(result: Ref.ObjectRef<JSONObject>): Set<String> {
    result.element = api.request("me/watchlist")
    return validateWatchlist(result.element).toSet()
}
