/*
 * Immutable state for the news screen, holding the loaded articles, the paging cursor, separate
 * initial and load-more flags, page status flags and an error message, starting empty for ALL.
 */
package com.privira.android

data class NewsState(
	val category: NewsCategory = NewsCategory.ALL,
	val items: List<NewsArticle> = emptyList(),
	val nextCursor: String? = null,
	val updatedAt: String? = null,
	val loaded: Boolean = false,
	val loading: Boolean = false,
	val loadingMore: Boolean = false,
	val stale: Boolean = false,
	val partial: Boolean = false,
	val tickerNews: Boolean = false,
	val error: String? = null,
	val limitReached: Boolean = false,
	val noPinnedTickers: Boolean = false
)
