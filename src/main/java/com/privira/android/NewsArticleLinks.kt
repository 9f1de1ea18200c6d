/*
 * Returns the given article link unchanged only if it is a well-formed https URL with no user
 * info, a default or 443 port, and a dotted, lowercase-alphanumeric host that is not a bare IPv4
 * address or a localhost, local or internal name. All other input, including anything that makes
 * parsing throw, yields null.
 */
package com.privira.android

import java.net.URI

object NewsArticleLinks {
    fun safeUrl(value: String): String? {
        return try {
            if (value.length !in 1..2048) return null
            if (value.any { it.isWhitespace() || it.isISOControl() }) return null
            if (value.contains('\\')) return null
            val uri = URI(value)
            // The host is lowercased first, so mixed-case hosts are checked, and accepted, in
            // lowercase form.
            val host = uri.host?.lowercase() ?: return null
            if (uri.scheme != "https" ||
                uri.rawUserInfo != null ||
                uri.port !in setOf(-1, 443) ||
                !host.matches(Regex("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")) ||
                !host.contains('.') ||
                host.contains("..") ||
                host.endsWith(".localhost") ||
                host.endsWith(".local") ||
                host.endsWith(".internal") ||
                // Hosts made only of digits and dots (bare IPv4) are rejected
                host.all { it.isDigit() || it == '.' }
            ) {
                null
            } else {
                value
            }
        } catch (_: Throwable) {
            null
        }
    }
}
