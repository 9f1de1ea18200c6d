/*
 * Exception signalling that the account changed, carrying a user-facing message.
 */
package com.privira.android

internal class PushAccountChanged : IllegalStateException(
	"Your account changed. Check notification settings again."
)
