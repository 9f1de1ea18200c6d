/*
 * Abstracts push registration storage, account lookup, token retrieval and server calls. The
 * commit methods take the account and generation a caller observed earlier and return a Boolean.
 */
package com.privira.android

interface PushRegistrationPorts {
	val generation: Long
	val accountId: String?
	val enabled: Boolean
	val pending: Boolean
	fun commitPending(account: String?, observedGeneration: Long): Boolean
	fun commitEnabled(account: String?, observedGeneration: Long): Boolean
	fun clearLocal()
	suspend fun serverEnabled(): Boolean
	suspend fun currentAccountId(): String?
	suspend fun firebaseToken(): String
	suspend fun registerDevice(token: String)
	suspend fun deleteDevice()
	suspend fun enableServer()
	suspend fun disableServer()
}
