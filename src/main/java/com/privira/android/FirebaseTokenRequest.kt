/*
 * Turns a Play services Task that yields a token into a suspending call. Concurrent callers share
 * one CompletableDeferred that the task listener completes.
 */
package com.privira.android

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CompletableDeferred

// Collapses overlapping callers onto one in-flight token request; once that request has
// completed, the next caller starts a new one.
class FirebaseTokenRequest {
    private val lock = Any()
    private var pending: CompletableDeferred<String>? = null

    suspend fun read(start: () -> Task<String>): String {
        // Checking and creating the deferred under one lock stops two callers from each starting a
        // request; start runs inside the lock.
        val request = synchronized(lock) {
            pending?.takeIf { !it.isCompleted } ?: CompletableDeferred<String>().also { deferred ->
                pending = deferred
                try {
                    // The executor runs the listener directly on whichever thread completes the
                    // task.
                    start()
                        .addOnCompleteListener({ runnable -> runnable.run() }) { task ->
                            val token = if (task.isSuccessful) task.result else null
                            // A failed task or a null or blank token becomes a PushTokenFailure
                            // for every waiting caller.
                            if (!token.isNullOrBlank()) {
                                deferred.complete(token)
                            } else {
                                deferred.completeExceptionally(PushTokenFailure.from(task.exception))
                            }
                        }
                } catch (error: Exception) {
                    // Covers start throwing before it returns a task.
                    deferred.completeExceptionally(PushTokenFailure.from(error))
                }
            }
        }
        // Waiting happens outside the lock, so later callers can still reach the shared deferred.
        return request.await()
    }
}
