/*
 * Holds the app's state as one immutable value, mostly raw JSON objects plus flags and message
 * strings, so updates are made by copying with changed fields.
 */
package com.privira.android

import org.json.JSONObject

/**
 * Every field has a default, so AppState() is the empty, signed-out starting state, and the
 * generated copy() replaces only the named fields.
 */
data class AppState(
    val signedIn: Boolean = false,
    val user: JSONObject? = null,
    val watchlist: JSONObject? = null,
    val markets: Map<String, JSONObject> = emptyMap(),
    val searchResults: List<JSONObject> = emptyList(),
    val timeline: JSONObject? = null,
    val history: JSONObject? = null,
    val capsule: JSONObject? = null,
    val athenaSymbol: String? = null,
    val athenaText: String? = null,
    val athenaAsOf: String? = null,
    val loading: Set<String> = emptySet(),
    val error: String? = null,
    val authMessage: String? = null,
    val notificationsEnabled: Boolean = false,
    val notificationsAvailable: Boolean = false,
    val notificationsPending: Boolean = false,
    val notificationsStatus: String? = null,
    val news: NewsState = NewsState(),
)
