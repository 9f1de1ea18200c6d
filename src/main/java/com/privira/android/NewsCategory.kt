/*
 * Lists the news categories with their wire ids and display titles; fromId falls back to ALL for a
 * null or unknown id.
 */
package com.privira.android

enum class NewsCategory(val id: String, val title: String) {
    ALL("all", "All"),
    TECHNOLOGY("technology", "Tech"),
    FINANCE("finance", "Finance"),
    WATCHLIST("watchlist", "My tickers");

    companion object {
        fun fromId(value: String?): NewsCategory = entries.firstOrNull { it.id == value } ?: ALL
    }
}
