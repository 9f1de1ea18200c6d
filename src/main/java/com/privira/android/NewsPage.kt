/*
 * Turns one JSON news response into a checked page of articles for the requested category. parse
 * first validates the envelope, meaning the category, item count, update time and cursor, and
 * throws if any of these fails. Each article is then parsed inside runCatching, so one bad article
 * is dropped instead of failing the page. requiredText and optionalText give every field the same
 * rules: trimmed, bounded in length, and free of control characters other than newline, tab and
 * carriage return.
 */
package com.privira.android

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal data class NewsPage(
	val items: List<NewsArticle>,
	val nextCursor: String?,
	val updatedAt: String,
	val stale: Boolean,
	val partial: Boolean,
	val tickerNews: Boolean
) {
	companion object {
		fun parse(value: JSONObject, expected: NewsCategory): NewsPage {
			// A response for a different category rejects the whole page with
			// IllegalArgumentException.
			require(value.optString("category") == expected.id) {
				"The news response does not match the selected category."
			}
			val raw: JSONArray = value.optJSONArray("items")
				?: throw IllegalArgumentException("Privira returned unreadable news.")
			// A 21-entry array throws instead of being truncated.
			require(raw.length() <= 20) { "The news page exceeds the supported size." }
			val updated = requiredText(value, "updatedAt", 64)
			require(runCatching { Instant.parse(updated) }.isSuccess) {
				"The news update time is invalid."
			}
			// isNull is true for both a missing key and a JSON null, and either means there is no
			// further page.
			val nextCursor = if (value.isNull("nextCursor")) null
				else requiredText(value, "nextCursor", 2048)
			val parsed = ArrayList<NewsArticle>()
			// Unreadable articles are skipped and mark the page as partial.
			var malformed = false
			for (index in 0 until raw.length()) {
				// Any exception here turns the article into null via getOrNull, including a failed
				// require or a non-object entry.
				val article = runCatching {
					val item = raw.getJSONObject(index)
					val title = requiredText(item, "title", 500)
					val url = NewsArticleLinks.safeUrl(requiredText(item, "url", 2048))
						?: throw IllegalArgumentException("Unsafe article link.")
					val published = requiredText(item, "publishedAt", 64)
					// Parsed only to validate the value; published keeps the original text.
					Instant.parse(published)
					val category = item.optString("category").also {
						// An article whose category is not finance or technology is dropped.
						require(it in setOf("finance", "technology"))
					}
					// Symbols are optional, with at most 30 allowed, and each must pass
					// Protocol.isSymbol. distinct drops repeats but keeps their first order.
					val symbols = item.optJSONArray("symbols")?.let {
						require(it.length() <= 30)
						(0 until it.length()).map { position ->
							it.getString(position).also { symbol -> require(Protocol.isSymbol(symbol)) }
						}.distinct()
					}.orEmpty()
					val summary = optionalText(item, "summary", 1_600).orEmpty()
					// A summary equal to the title apart from case is blanked, so "Rates rise"
					// against "RATES RISE" gives "".
					NewsArticle(
						id = requiredText(item, "id", 256),
						title = title,
						summary = summary.takeIf { !it.equals(title, ignoreCase = true) }.orEmpty(),
						publisher = requiredText(item, "publisher", 120),
						author = optionalText(item, "author", 200),
						publishedAt = published,
						url = url,
						category = NewsCategory.fromId(category),
						symbols = symbols
					)
				}.getOrNull()
				if (article == null) {
					malformed = true
				} else if (parsed.none { it.id == article.id || it.url == article.url }) {
					// An article is added only when no earlier kept article shares its id or URL.
					// A later duplicate is skipped without marking the page partial.
					parsed.add(article)
				}
			}
			// optBoolean gives false for absent flags. partial is also forced true by any dropped
			// article.
			return NewsPage(
				items = parsed,
				nextCursor = nextCursor,
				updatedAt = updated,
				stale = value.optBoolean("stale"),
				partial = value.optBoolean("partial") || malformed,
				tickerNews = value.optBoolean("tickerNews")
			)
		}

		/**
		 * The value must already be a JSON string and is not converted from numbers. After
		 * trimming, "  Markets  " becomes "Markets" (7 characters), which must fall within
		 * 1..maximum.
		 */
		private fun requiredText(value: JSONObject, key: String, maximum: Int): String {
			val raw = (value.opt(key) as? String)
				?: throw IllegalArgumentException("A news field is invalid.")
			val text = raw.trim()
			require(text.length in 1..maximum &&
				text.none { it.isISOControl() && it !in "\n\t\r" }) {
				"A news field is invalid."
			}
			return text
		}

		private fun optionalText(value: JSONObject, key: String, maximum: Int): String? {
			// A value of only spaces is not treated as absent: it trims to empty and throws.
			if (value.isNull(key) || value.opt(key) == "") return null
			return requiredText(value, key, maximum)
		}
	}
}
