/*
 * Syncs push state only for a signed-in, loaded user, passing whether the key is verifiedAt.
 */
package com.privira.android

internal suspend fun MainActivity.syncPushPreferences(key: String) {
    if (state.signedIn && state.user != null) syncPushState(key == "verifiedAt")
}
