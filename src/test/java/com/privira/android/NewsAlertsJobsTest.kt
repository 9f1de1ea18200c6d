/*
 * Covers news and push alerts end to end. The news test switches category, pages with Load more
 * and opens an article in an external viewer. The alert tests toggle the single Switch on the
 * Alerts screen and check the backend account's notification flag and device map. They deliver
 * entry_ready messages straight to the messaging service and tap the posted notification to open
 * its ticker. A failed registration is retried, and a new token schedules a background job.
 */
package com.privira.android

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.widget.Switch
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NewsAlertsJobsTest : AppTest() {
    @Test
    fun newsLoadsByCategoryPagesAndOpensAnArticle() {
        launch()
        signIn()
        click("News")
        await("news") { activity.state.news.loaded }
        assertTrue(shows("Orchard Devices widens its chip plans"))
        click("Finance")
        await("finance") { activity.state.news.loaded && activity.state.news.category == NewsCategory.FINANCE }
        // After switching, every item must belong to the chosen category, not just the newly
        // fetched ones.
        assertTrue(activity.state.news.items.all { it.category == NewsCategory.FINANCE })
        val first = activity.state.news.items.size
        click("Load more")
        await("more") { activity.state.news.items.size > first && !activity.state.news.loading }
        click("Large caps close the week near highs")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://markets.example.org/close/large-caps", opened.dataString)
    }

    @Test
    fun entryAlertsTurnOnDeliverAnEntryReadyPushThatOpensItsTickerAndTurnOff() {
        launch()
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        click("Alerts")
        settled()
        // Looked up anew on each call, so later clicks act on whichever Switch is currently shown.
        val toggle = { views<Switch>().single() }
        toggle().performClick()
        await("alerts on") { activity.state.notificationsEnabled }
        val account = backend.account("ava@example.com")!!
        assertTrue(account.notifications && account.devices.size == 1)

        // Addresses the signed-in account through PushManager.accountId of its subject, with a
        // decisionId in the shape Protocol.isCapsuleId checks and a current asOf.
        val push = mapOf(
            "type" to "entry_ready", "accountId" to PushManager.accountId(account.subject), "symbol" to "AAPL",
            "state" to "SHADOW_ELIGIBLE", "authority" to "SHADOW_ONLY", "decisionId" to "npr3_" + "1".repeat(64),
            "asOf" to Instant.now().toString(),
        )
        val service = Robolectric.buildService(PriviraMessagingService::class.java).create().get()
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        service.onMessageReceived(RemoteMessage(push))
        // The first delivery posts exactly one notification, which is kept for the later tap
        // before all are cleared.
        val posted = notifications.allNotifications.single()
        manager.cancelAll()
        // Neither a repeat of the same decision nor a new decision whose asOf is ten minutes old
        // posts anything.
        service.onMessageReceived(RemoteMessage(push))
        service.onMessageReceived(RemoteMessage(push + ("decisionId" to "npr3_" + "2".repeat(64)) + ("asOf" to Instant.now().minusSeconds(600).toString())))
        assertTrue(notifications.allNotifications.isEmpty())
        val tap = shadowOf(posted.contentIntent).savedIntent
        // Feeding the notification's saved intent back into the activity opens the AAPL ticker.
        controller.newIntent(tap)
        settled()
        assertTrue(shows("Native runs") && shows("195.70"))

        click("Back")
        toggle().performClick()
        await("alerts off") { !account.notifications && "notifications" !in activity.state.loading }
        assertTrue(account.devices.isEmpty())
        assertFalse(toggle().isChecked)
    }

    @Test
    fun aFailedRegistrationShowsItsStatusAndRetriesAndANewTokenSchedulesReRegistration() {
        launch()
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        val account = backend.account("ava@example.com")!!
        (1..5).forEach { account.devices["other-$it"] = "token-$it" }
        click("Alerts")
        settled()
        views<Switch>().single().performClick()
        settled()
        assertTrue(shows("Registration could not finish. Please try again."))
        assertTrue(activity.state.notificationsPending && !account.notifications)
        account.devices.remove("other-1")
        click("Retry")
        await("alerts on") { activity.state.notificationsEnabled }
        assertTrue(account.notifications)
        val jobs = activity.getSystemService(JobScheduler::class.java)!!
        // Jobs are cleared first so that the single pending job can only come from onNewToken; it
        // runs on any network type.
        jobs.cancelAll()
        Robolectric.buildService(PriviraMessagingService::class.java).create().get().onNewToken("fresh-token")
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.allPendingJobs.single().networkType)
    }
}
