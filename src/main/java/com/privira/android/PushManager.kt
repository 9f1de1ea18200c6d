package com.privira.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

// SKELETON: replaced by the real push manager.
internal class PushManager(private val context: Context, private val api: ApiClient) : PushRegistrationPorts {
    val hasConsent: Boolean get() = false
    val configured: Boolean get() = true
    override val pending: Boolean get() = false
    override val enabled: Boolean get() = false
    override val generation: Long get() = 0
    override val accountId: String? get() = null
    fun belongsTo(subject: String?): Boolean = false
    fun notificationsAllowed(): Boolean = false
    suspend fun register() = Unit
    suspend fun refreshRegistration() = Unit
    suspend fun unregister() = Unit
    override fun clearLocal() = Unit
    fun scheduleRecovery() = Unit
    override fun commitPending(account: String?, observedGeneration: Long) = false
    override fun commitEnabled(account: String?, observedGeneration: Long) = false
    override suspend fun serverEnabled() = false
    override suspend fun currentAccountId(): String? = null
    override suspend fun firebaseToken(): String = ""
    override suspend fun registerDevice(token: String) = Unit
    override suspend fun deleteDevice() = Unit
    override suspend fun enableServer() = Unit
    override suspend fun disableServer() = Unit
    companion object {
        val consentLock = Any()
        fun preferences(context: Context): SharedPreferences = context.getSharedPreferences("privira.push", Context.MODE_PRIVATE)
        fun accountId(subject: String): String = subject
        fun initializeForOptedIn(application: Application) = Unit
        fun createChannel(context: Context) = Unit
        fun enqueueRegistration(context: Context) = Unit
    }
}
