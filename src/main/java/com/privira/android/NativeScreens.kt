package com.privira.android

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.str(key: String): String =
    if (has(key) && !isNull(key)) optString(key, "") else ""

/**
 * A missing key or JSON null gives the placeholder; numbers and booleans are shown through
 * toString.
 */
internal fun JSONObject.value(key: String): String =
    if (has(key) && !isNull(key)) opt(key).toString() else "Unavailable"

internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Null entries and empty strings are dropped, and other values become their string form.
 */
internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { if (isNull(it)) null else optString(it).takeIf(String::isNotEmpty) }

// SKELETON: replaced by the real screens.
class NativeScreens(private val activity: MainActivity, private val actions: AppActions) {
    var authEmail: android.widget.EditText? = null
    var authEmailDraft: String = ""
    var authLocalError: String? = null
    fun renderAuthStatus() = Unit
    fun render(state: AppState) = Unit
    fun restoreUiState(state: android.os.Bundle?) = Unit
    fun saveUiState(): android.os.Bundle = android.os.Bundle()
    fun onBack(): Boolean = false
    fun showTicker(symbol: String) = Unit
    fun dispose() = Unit
}
