// Stand-in for Firebase Cloud Messaging's client, which needs Google's servers to issue a token.
// It makes and keeps a random token itself, in memory, until deleteToken drops it.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseMessaging private constructor() {
    private var current: String? = null

    val token: Task<String>
        get() = synchronized(this) {
            Tasks.forResult(current ?: newToken().also { current = it })
        }

    fun deleteToken(): Task<Void> = synchronized(this) {
        current = null
        Tasks.forResult(null)
    }

    private fun newToken(): String {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return "stub-fcm-" + bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
