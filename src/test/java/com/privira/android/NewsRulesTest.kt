/*
 * Exercises NewsPage.parse and NewsController without the UI. parse must drop bad articles and
 * mark the page partial, but reject a whole page whose category, size or timestamp is wrong. The
 * controller gets an unconfined scope, a fetch lambda that records request parameters, and two
 * callbacks. Each load therefore finishes before the next assertion, and the recorded requests
 * show which loads reached the fetch.
 */
package com.privira.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewsRulesTest {
    /**
     * Valid by default; its symbols repeat one ticker so that parsing can be seen to deduplicate
     * them.
     */
    private fun article(id: String, title: String = "Title $id", url: String = "https://news.example.com/$id") =
        JSONObject().put("id", id).put("title", title).put("summary", "Summary $id").put("publisher", "Wire")
            .put("publishedAt", "2024-05-01T14:30:00Z").put("url", url).put("category", "technology")
            .put("symbols", JSONArray(listOf("AAPL", "AAPL")))

    private fun page(category: String, vararg items: JSONObject, cursor: String? = null) =
        JSONObject().put("category", category).put("items", JSONArray(items.toList()))
            .put("updatedAt", "2024-05-01T14:31:00Z").put("nextCursor", cursor ?: JSONObject.NULL).put("tickerNews", true)

    @Test
    fun parseSkipsBadArticlesAsPartialAndRejectsBadPages() {
        // Article 2 is dropped for its plain-http url and the second article 1 as a duplicate id.
        // Article 3 stays although its title equals its summary, and its summary comes back empty;
        // the dropped articles make the page partial.
        val parsed = NewsPage.parse(
            page("all", article("1"), article("2", url = "http://news.example.com/2"), article("1"), article("3", title = "Summary 3")),
            NewsCategory.ALL,
        )
        assertEquals(listOf("1", "3"), parsed.items.map { it.id })
        assertTrue(parsed.partial)
        assertEquals(listOf("AAPL"), parsed.items[0].symbols)
        assertEquals("", parsed.items[1].summary)
        // A page whose category differs from the requested one throws, as do a page of 21 items
        // and an unreadable updatedAt.
        assertThrows(IllegalArgumentException::class.java) { NewsPage.parse(page("finance"), NewsCategory.ALL) }
        val tooMany = (1..21).map { article("$it") }.toTypedArray()
        assertThrows(IllegalArgumentException::class.java) { NewsPage.parse(page("all", *tooMany), NewsCategory.ALL) }
        assertThrows(IllegalArgumentException::class.java) {
            NewsPage.parse(page("all").put("updatedAt", "yesterday"), NewsCategory.ALL)
        }
    }

    @Test
    fun controllerPagesWithoutRepeatsAndAnswersAnEmptyWatchlistLocally() {
        val requests = mutableListOf<Map<String, String>>()
        val pages = mapOf(
            null to page("all", article("1"), article("2"), cursor = "c1"),
            "c1" to page("all", article("2"), article("3"), cursor = "c1"),
        )
        val news = NewsController(CoroutineScope(Dispatchers.Unconfined), { params ->
            requests += params
            pages.getValue(params["cursor"])
        }, {}, {})
        // Before setAccount, load sends nothing, and a repeated load of the same category adds no
        // second request.
        news.load()
        assertTrue(requests.isEmpty())
        news.setAccount("subject")
        news.load(NewsCategory.ALL)
        news.load(NewsCategory.ALL)
        assertEquals(1, requests.size)
        // The second page repeats article 2 and hands back the same cursor c1, yet the item list
        // holds no repeats.
        news.loadMore()
        assertEquals(listOf("1", "2", "3"), news.state.items.map { it.id })
        // The cursor came back again, so there is no further page.
        assertEquals(null, news.state.nextCursor)
        // An empty watchlist is answered locally with no request. The next call shows that symbols
        // are filtered to well-formed tickers, deduplicated, sorted and joined with commas.
        news.load(NewsCategory.WATCHLIST, emptyList())
        assertTrue(news.state.noPinnedTickers)
        assertEquals(2, requests.size)
        news.load(NewsCategory.WATCHLIST, listOf("SPY", "AAPL", "bad", "SPY"))
        assertEquals(mapOf("category" to "watchlist", "symbols" to "AAPL,SPY"), requests.last())
    }

    @Test
    fun controllerShowsWatchlistOnlyAfterTickerNewsAndReportsFailures() {
        var fail = false
        var authFailures = 0
        val news = NewsController(CoroutineScope(Dispatchers.Unconfined), { params ->
            if (fail) throw SessionExpired()
            page(params.getValue("category")).put("tickerNews", false)
        }, {}, { authFailures++ })
        news.setAccount("subject")
        // Because the reply has tickerNews false, the watchlist request falls back to the ALL
        // category.
        news.load(NewsCategory.WATCHLIST, listOf("AAPL"))
        assertEquals(NewsCategory.ALL, news.state.category)
        fail = true
        // A SessionExpired from fetch calls the third callback once and clears the loading flag.
        news.load(refresh = true)
        assertEquals(1, authFailures)
        assertFalse(news.state.loading)
    }
}
