/*
 * Pins a symbol with a PUT, keeps the raw response in ref, and returns the validated pins.
 */
package com.privira.android

import kotlin.jvm.internal.Ref
import org.json.JSONObject

private suspend fun MainActivity.setWatchlistPin(symbol: String, ref: Ref.ObjectRef<JSONObject>): Set<String> {
    ref.element = api.request("me/watchlist/pins/$symbol", "PUT")
    return validateWatchlist(ref.element).toSet()
}
