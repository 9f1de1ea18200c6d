/*
 * Lists the user actions that a screen can trigger on the app: account access, market data, news
 * paging, search, per-session ticker views, assistant questions, evidence export and clearing the
 * shown error.
 */
package com.privira.android

import org.json.JSONObject

interface AppActions {
    fun authSignIn(email: String, password: String)
    fun authRegister(email: String, password: String, firstName: String, lastName: String)
    fun authResetPassword(email: String)
    fun signOut()
    /**
     * Defaults declared here apply to calls made through the interface, and Kotlin does not let
     * overriding implementations redeclare them.
     */
    fun refresh(symbol: String? = null)
    fun setNotifications(enabled: Boolean)
    fun setPinned(symbol: String, pinned: Boolean)
    fun openTicker(symbol: String)
    fun loadNews(category: NewsCategory? = null, refresh: Boolean = false)
    fun loadMoreNews()
    fun openNewsArticle(url: String)
    fun search(query: String)
    fun loadTimeline(symbol: String, sessionDate: String)
    fun loadCapsule(symbol: String, sessionDate: String, capsuleId: String)
    fun loadHistory(symbol: String, sessionDate: String)
    fun runReview(symbol: String, asOf: String)
    fun askAthena(symbol: String, message: String)
    fun exportEvidence(value: JSONObject, share: Boolean)
    fun clearError()
}
