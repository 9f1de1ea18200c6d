package com.privira.android

import android.content.Context

/**
 * A private store for one text value under a name. It lives in the app's own preferences, so it
 * survives restarts and no other app can read it.
 */
class TokenVault(context: Context, name: String = "session") {
    private val preferences = context.applicationContext
        .getSharedPreferences("privira.vault.$name", Context.MODE_PRIVATE)

    fun read(): String? = preferences.getString("value", null)

    fun write(value: String) {
        // commit, not apply: the value must be on disk before the caller goes on.
        check(preferences.edit().putString("value", value).commit()) { "Could not save the session." }
    }

    fun clear() {
        preferences.edit().clear().commit()
    }
}
