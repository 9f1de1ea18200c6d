/*
 * Searches instruments for the activity, waiting 300 ms before querying the API, then stores the
 * valid, distinct symbols as searchResults.
 */
package com.privira.android

import kotlinx.coroutines.delay

suspend fun MainActivity.searchInstruments(q: String) {
    // An empty query clears the results; otherwise wait briefly before querying.
    if (q.isEmpty()) { update(state.copy(searchResults = emptyList())); return }
    delay(300)
    val out = api.request("instruments/search", query = mapOf("q" to q))
    val rows = out.optJSONArray("results") ?: error("Search returned invalid data.")
    // Only the first 20 rows are read, so filtering can leave fewer than 20.
    val list = (0 until minOf(rows.length(), 20)).mapNotNull { rows.optJSONObject(it) }
      .filter { Protocol.isSymbol(it.optString("symbol")) }
      .distinctBy { it.optString("symbol") }
    update(state.copy(searchResults = list))
}
