/*
 * Keeps the local opt-in for entry alerts in the "privira.push" preferences and gives the
 * registration flow its ports: server calls through ApiClient, the Firebase token, and guarded
 * writes of the consent state. A process-wide generation counter, changed only under consentLock,
 * ties these together. clearLocal bumps the counter, and any commit whose observed generation is
 * older is refused, so a flow started before a sign-out cannot write its result afterwards.
 * Background recovery schedules PushRecoveryJob through JobScheduler. That job builds its own
 * PushManager, refreshes the registration and reschedules itself with a growing delay when
 * PushRecoveryPolicy asks for a retry.
 */
package com.privira.android

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.PersistableBundle
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The local opt-in for entry alerts, kept in preferences, and the server and token calls behind it. */
internal class PushManager(context: Context, private val api: ApiClient) : PushRegistrationPorts {
    /**
     * Holds the application context, so a manager built from an activity does not keep that
     * activity alive.
     */
    private val context = context.applicationContext
    private val prefs = preferences(context)
    /**
     * Passes this manager to PushRegistration as its ports; enable, refresh and disable below are
     * delegated to it.
     */
    private val registration = PushRegistration(this)

    val configured = true
    /**
     * True while the opt-in is either confirmed or still waiting; commit always writes pending as
     * the opposite of enabled.
     */
    val hasConsent: Boolean get() = enabled || pending
    override val pending: Boolean get() = prefs.getBoolean("pending", false)
    override val enabled: Boolean get() = prefs.getBoolean("enabled", false)
    /**
     * Read from the companion, so every instance, including the one PushRecoveryJob builds, sees
     * the same counter.
     */
    override val generation: Long get() = Companion.generation
    override val accountId: String? get() = prefs.getString("accountId", null)

    /**
     * Hashes the subject the same way accountId does. A null or blank subject, or no stored
     * account, never matches.
     */
    fun belongsTo(subject: String?) = !subject.isNullOrBlank() && accountId(subject) == accountId

    /**
     * Below Android 13 there is no runtime permission, so only the app-level notification switch
     * is checked there.
     */
    fun notificationsAllowed() =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    suspend fun register() = registration.enable()

    suspend fun refreshRegistration() {
        // verifiedAt moves only when the refresh reports success.
        if (registration.refresh()) prefs.edit().putLong("verifiedAt", System.currentTimeMillis()).apply()
    }

    suspend fun unregister() {
        // The token is deleted even when the server call throws, and that exception still
        // propagates afterwards.
        try { registration.disable() } finally { FirebaseMessaging.getInstance().deleteToken() }
    }

    fun scheduleRecovery() = schedule(context, 0)

    /**
     * Bumps the generation before wiping, under the same lock as commit, so a commit already
     * observed at the old value returns false. deviceId and verifiedAt survive. The trailing Unit
     * makes the block return Unit instead of commit's Boolean.
     */
    override fun clearLocal() = synchronized(consentLock) {
        Companion.generation++
        prefs.edit().remove("enabled").remove("pending").remove("accountId").remove("decisions").commit()
        Unit
    }

    override fun commitPending(account: String?, observedGeneration: Long) = commit(account, observedGeneration, false)

    override fun commitEnabled(account: String?, observedGeneration: Long) = commit(account, observedGeneration, true)

    // The flow's own commits keep the generation, which PushRegistration goes on comparing after them.
    private fun commit(account: String?, observedGeneration: Long, enabled: Boolean) = synchronized(consentLock) {
        requireNotNull(account)
        if (observedGeneration != Companion.generation) return@synchronized false
        val edit = prefs.edit().putString("accountId", account).putBoolean("enabled", enabled).putBoolean("pending", !enabled)
        if (enabled) edit.putLong("verifiedAt", System.currentTimeMillis())
        check(edit.commit()) { "Could not save the notification preference." }
        true
    }

    /**
     * A missing "enabled" field reads as off.
     */
    override suspend fun serverEnabled() = api.request("notifications/preferences").optBoolean("enabled", false)

    /**
     * A blank or missing subject is treated as an ended session. Otherwise the subject is stored
     * only as its hash.
     */
    override suspend fun currentAccountId(): String =
        accountId(api.request("me").optString("subject").takeIf { it.isNotBlank() } ?: throw SessionExpired())

    override suspend fun firebaseToken() = requestPushToken({ tokens.read { FirebaseMessaging.getInstance().token } })

    override suspend fun registerDevice(token: String) {
        // The device is addressed by this install's own id, so repeated registrations replace one
        // entry on the server.
        api.request("notifications/devices/$deviceId", "PUT", json = JSONObject().put("token", token).put("platform", "android"))
    }

    override suspend fun deleteDevice() {
        api.request("notifications/devices/$deviceId", "DELETE")
    }

    override suspend fun enableServer() = setServer(true)

    override suspend fun disableServer() = setServer(false)

    private suspend fun setServer(enabled: Boolean) {
        api.request("notifications/preferences", "PUT", json = JSONObject().put("enabled", enabled))
    }

    // Kept through clearLocal, so this install re-registers as the same device.
    private val deviceId: String
        get() = synchronized(consentLock) {
            // Created on first read and saved before it is returned. The lock keeps two first
            // reads from making two ids, and a failed save throws, so an id that was never saved
            // is never sent.
            prefs.getString("deviceId", null) ?: UUID.randomUUID().toString().also {
                check(prefs.edit().putString("deviceId", it).commit()) { "Could not save the device id." }
            }
        }

    companion object {
        /**
         * Lives in the companion so that all instances serialise their consent writes on one
         * object.
         */
        val consentLock = Any()
        private const val CHANNEL = "privira_entry_ready"
        /**
         * A fixed id means each schedule call replaces the pending recovery job instead of adding
         * another.
         */
        private const val JOB_ID = 4101
        private val tokens = FirebaseTokenRequest()
        /**
         * Not persisted: it starts at 0 in each process. It is volatile so the unlocked getter
         * sees the latest bump.
         */
        @Volatile private var generation = 0L

        fun preferences(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences("privira.push", Context.MODE_PRIVATE)

        /**
         * Gives "acct_" followed by 64 lowercase hex characters, two for each of the 32 digest
         * bytes of the UTF-8 subject.
         */
        fun accountId(subject: String) = "acct_" +
            MessageDigest.getInstance("SHA-256").digest(subject.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * Reads the preferences directly, without an instance. The channel is always created;
         * registration is queued only for an opted-in or pending state.
         */
        fun initializeForOptedIn(application: Application) {
            createChannel(application)
            val prefs = preferences(application)
            if (prefs.getBoolean("enabled", false) || prefs.getBoolean("pending", false)) enqueueRegistration(application)
        }

        fun createChannel(context: Context) {
            // Creating a channel again with the same id does not add a second one.
            context.getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel(CHANNEL, "Entry alerts", NotificationManager.IMPORTANCE_HIGH))
        }

        fun enqueueRegistration(context: Context) = schedule(context, 0)

        // Runs PushRecoveryJob once a network is available; retries wait 30 s, doubling each time.
        internal fun schedule(context: Context, attempt: Int) {
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, PushRecoveryJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(PersistableBundle().apply { putInt("attempt", attempt) })
            // Examples: attempt 0 has no delay, attempt 1 waits 30 s, attempt 2 waits 60 s and
            // attempt 3 waits 120 s.
            if (attempt > 0) job.setMinimumLatency(30_000L shl (attempt - 1))
            context.getSystemService(JobScheduler::class.java)!!.schedule(job.build())
        }
    }
}

/** Refreshes the push registration in the background for the signed-in account. */
class PushRecoveryJob : JobService() {
    /**
     * Kept so onStopJob can cancel the running work.
     */
    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // A bundle without "attempt" reads as 0.
        val attempt = params.extras.getInt("attempt")
        // Returning true below tells the system the work goes on after this method returns; it
        // ends with jobFinished.
        work = CoroutineScope(Dispatchers.IO).launch {
            val retry = try {
                val auth = AuthManager(applicationContext)
                // Signed out means there is nothing to refresh, and no retry follows.
                if (auth.signedIn) PushManager(applicationContext, ApiClient(auth)).refreshRegistration()
                false
            } catch (error: Exception) {
                PushRecoveryPolicy.retry(error, attempt)
            }
            // Finishes this run without a system reschedule before scheduling the next one, since
            // both use the same JOB_ID. Retries use this file's own backoff and carry attempt + 1.
            jobFinished(params, false)
            if (retry) PushManager.schedule(applicationContext, attempt + 1)
        }
        return true
    }

    /**
     * Cancels the coroutine; returning true asks the system to run the job again later.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel()
        return true
    }
}
