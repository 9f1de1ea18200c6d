/*
 * Keeps the news list for one signed-in account and pushes each new NewsState through onChange.
 * load starts a fresh first-page fetch for a category, and loadMore follows the server's next
 * cursor. Each fetch calls the injected request with a parameter map and runs in its own
 * coroutine. A revision counter and the captured account let a finishing fetch drop its result if
 * setAccount or a newer load ran meanwhile. SessionExpired is reported through onAuthFailure, and
 * nothing loads until setAccount gives a non-null subject.
 */
package com.privira.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class NewsController(
    private val scope: CoroutineScope,
    private val request: suspend (Map<String, String>) -> JSONObject,
    private val onChange: (NewsState) -> Unit,
    private val onAuthFailure: (SessionExpired) -> Unit
) {
    /**
     * Replaced only through publish, so onChange observes every state value.
     */
    var state = NewsState()
        private set
    private var account: String? = null
    /**
     * Incremented on each account switch and each new load; a fetch whose captured value no longer
     * matches publishes nothing.
     */
    private var revision = 0L
    private var job: Job? = null
    private var symbols: List<String> = emptyList()
    /**
     * Cursors already fetched in the current listing, so a server that repeats a cursor cannot
     * cause an endless page loop.
     */
    private val cursors = mutableSetOf<String>()

    fun setAccount(subject: String?) {
        if (subject == account) return
        revision += 1
        job?.cancel()
        job = null
        account = subject
        symbols = emptyList()
        cursors.clear()
        publish(NewsState())
    }

    fun load(category: NewsCategory = state.category, pinnedSymbols: List<String> = symbols, refresh: Boolean = false) {
        if (account == null) return
        // WATCHLIST falls back to ALL unless the current state has tickerNews set.
        val nextCategory = if (category == NewsCategory.WATCHLIST && !state.tickerNews) {
            NewsCategory.ALL
        } else {
            category
        }
        // Symbols are deduplicated, sorted and capped at 30, so the same tickers in a different
        // order or with repeats count as the same request.
        val normalizedSymbols = pinnedSymbols
            .filter(Protocol::isSymbol)
            .distinct()
            .sorted()
            .take(30)
        val sameRequest = nextCategory == state.category &&
            (nextCategory != NewsCategory.WATCHLIST || normalizedSymbols == symbols)
        // An identical request that has already loaded or is still loading is skipped unless
        // refresh is set.
        if (sameRequest && !refresh && (state.loaded || state.loading)) return

        symbols = normalizedSymbols
        revision += 1
        job?.cancel()
        cursors.clear()
        // An empty watchlist is published as loaded without any network call.
        if (nextCategory == NewsCategory.WATCHLIST && normalizedSymbols.isEmpty()) {
            publish(NewsState(category = nextCategory, loaded = true, tickerNews = true, noPinnedTickers = true))
            return
        }
        // On a refresh of the same request, the current items stay visible until the new page
        // arrives.
        if (!sameRequest) {
            publish(NewsState(category = nextCategory, tickerNews = state.tickerNews))
        }
        fetch(cursor = null)
    }

    fun loadMore() {
        val cursor = state.nextCursor ?: return
        // Pagination stops at 100 items, and a cursor that was already fetched is never requested
        // twice.
        if (account != null && !state.loading && state.items.size < 100 && cursor !in cursors) fetch(cursor)
    }

    private fun publish(next: NewsState) {
        state = next
        onChange(next)
    }

    private fun fetch(cursor: String?) {
        val fetchRevision = revision
        val fetchAccount = account
        val category = state.category
        val params = mutableMapOf("category" to category.id)
        if (category == NewsCategory.WATCHLIST && symbols.isNotEmpty()) {
            params["symbols"] = symbols.joinToString(",")
        }
        if (cursor != null) params["cursor"] = cursor
        publish(
            state.copy(
                loading = true,
                loadingMore = cursor != null,
                error = null
            )
        )
        // Starting lazily and then calling start ensures `job` is assigned before the body can
        // run.
        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val page = NewsPage.parse(request(params), category)
                if (fetchRevision != revision || fetchAccount != account) return@launch
                val merged = if (cursor == null) {
                    page.items
                } else {
                    // New items are kept only if neither their id nor their url is already
                    // present, which also drops duplicates within the incoming page.
                    val ids = state.items.mapTo(mutableSetOf()) { it.id }
                    val urls = state.items.mapTo(mutableSetOf()) { it.url }
                    state.items + page.items.filter { item ->
                        if (item.id !in ids && item.url !in urls) {
                            ids.add(item.id)
                            urls.add(item.url)
                            true
                        } else {
                            false
                        }
                    }
                }
                if (cursor != null) cursors.add(cursor)
                val bounded = merged.take(100)
                val next = page.nextCursor
                    ?.takeIf { it !in cursors && bounded.size < 100 }
                publish(
                    state.copy(
                        items = bounded,
                        nextCursor = next,
                        updatedAt = page.updatedAt,
                        loaded = true,
                        loading = false,
                        loadingMore = false,
                        stale = page.stale || cursor != null && state.stale,
                        partial = page.partial || cursor != null && state.partial,
                        tickerNews = page.tickerNews,
                        error = null,
                        limitReached = merged.size >= 100
                    )
                )
            } catch (cancellation: CancellationException) {
                // Rethrown so cancellation proceeds; otherwise the generic Exception handler below
                // would swallow it.
                throw cancellation
            } catch (failure: SessionExpired) {
                if (fetchRevision == revision && fetchAccount == account) {
                    publish(
                        state.copy(
                            loading = false,
                            loadingMore = false
                        )
                    )
                    // Loading is cleared without setting an error, and the failure is handed to
                    // onAuthFailure only for a still-current fetch.
                    onAuthFailure(failure)
                }
            } catch (failure: Exception) {
                if (fetchRevision == revision && fetchAccount == account) {
                    publish(
                        state.copy(
                            loading = false,
                            loadingMore = false,
                            stale = state.loaded || state.stale,
                            error = failure.message?.take(180)
                                ?: "News could not be loaded. Please retry."
                        )
                    )
                }
            }
        }
        job?.start()
    }
}
