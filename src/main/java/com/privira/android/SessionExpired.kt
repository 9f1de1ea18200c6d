/*
 * Exception for an expired session, with a default sign-in-again message.
 */
package com.privira.android

open class SessionExpired(message: String = "Your session has expired. Sign in again to continue.") : Exception(message)
