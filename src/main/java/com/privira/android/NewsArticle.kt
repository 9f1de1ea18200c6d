/*
 * Holds one news item for the news list. Only author may be absent.
 */
package com.privira.android

data class NewsArticle(
    val id: String,
    val title: String,
    val summary: String,
    val publisher: String,
    val author: String?,
    val publishedAt: String,
    val url: String,
    val category: NewsCategory,
    val symbols: List<String>,
)
