/*
 * Drives the whole app against an in-process backend through the AppTest helpers launch, signIn,
 * click, type, settled, await and idle. The tests follow the watchlist from seeding a new account
 * through refresh, polling, the pin limit and search. They then cover the ticker screen, export
 * and sharing through the platform picker and chooser, and an Athena question. Assertions read
 * both visible text, via shows, and the activity state or backend account records. Changes made on
 * the server mid-test therefore show whether the app reloads from the server rather than from its
 * own copy.
 */
package com.privira.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MarketJobsTest : AppTest() {
    @Test
    fun newAccountIsSeededAndEachTickerLoadsWithPriceAndChart() {
        launch()
        signIn("ben@example.com", "quiet-meadow-7788")
        // A new account is seeded with exactly these three default pins, in this order, and each
        // one shows its price.
        assertEquals(listOf("AAPL", "QQQ", "SPY"), backend.account("ben@example.com")!!.pins)
        assertTrue(listOf("AAPL", "195.70", "QQQ", "528.94", "SPY", "599.00").all { shows(it) })
        // Every loaded market carries a chart of 40 points.
        assertTrue(activity.state.markets.values.all { it.getJSONArray("chart").length() == 40 })
        // Unpinning a default on the server is not undone by the next refresh.
        backend.account("ben@example.com")!!.pins.remove("QQQ")
        click("Refresh")
        settled()
        assertFalse(shows("QQQ"))
        // While started, the watchlist refreshes every 30 seconds.
        backend.account("ben@example.com")!!.pins.add("MSFT")
        // idle advances the clock by the 30 s poll interval; await then waits until the added pin
        // appears and no load is still in flight.
        idle(30_000)
        await("the poll") { shows("MSFT") && activity.state.loading.isEmpty() }
    }

    @Test
    fun pinAndUnpinFromTheTickerAndAFullListShowsItsMessage() {
        val pins = backend.account("ava@example.com")!!.pins
        launch()
        signIn()
        click("AAPL")
        click("Unpin")
        settled()
        assertFalse("AAPL" in pins)
        click("Pin")
        settled()
        assertTrue("AAPL" in pins)
        // Adds 17 filler symbols on the server to fill the watchlist. The next pin attempt from
        // search is refused with a message, and the server list is left without TSLA.
        pins.addAll(('A'..'Q').map { "Z$it" })
        click("Back")
        click("Search")
        type("Search tickers", "Voltline")
        await("results") { shows("TSLA") }
        click("Pin")
        settled()
        assertTrue(shows("Your watchlist is full. Remove a ticker before adding another."))
        assertFalse("TSLA" in pins)
    }

    @Test
    fun searchFindsAnInstrumentToOpenAndPin() {
        launch()
        signIn()
        click("Search")
        type("Search tickers", "riverbend")
        await("results") { shows("Riverbend Retail Inc.") }
        click("Pin")
        settled()
        assertTrue("AMZN" in backend.account("ava@example.com")!!.pins)
        click("Open")
        settled()
        // An instrument with no report still opens; it shows no price and the REPORT_NOT_FOUND
        // reason instead.
        assertTrue(shows("Price unavailable") && shows("Analysis reasons: REPORT_NOT_FOUND"))
    }

    @Test
    fun tickerScreenShowsTheViewItsRunsAndTheReportTabs() {
        launch()
        signIn()
        click("AAPL")
        settled()
        // Before any tab is chosen, the ticker screen shows the price, availability, evidence
        // version, authority and native runs.
        assertTrue(listOf("195.70", "CONNECTED", "V3 evidence", "GOVERNED_OUTPUT", "Native runs").all { shows(it) })
        click("Evidence")
        assertTrue(shows("Report evidence") && shows("Export report JSON"))
        click("Chart")
        assertTrue(shows("40 one-minute bars"))
        click("Refresh")
        settled()
        assertTrue(shows("195.70"))
    }

    @Test
    fun evidenceIsSavedThroughThePickerAndShared() {
        launch()
        signIn()
        click("AAPL")
        settled()
        // The last run's Export and Share buttons are the ones clicked.
        val runs = activity.state.markets.getValue("AAPL").getJSONArray("nativeRuns")
        val runId = runs.getJSONObject(runs.length() - 1).getString("runId")
        click("Export")
        // Export starts ACTION_CREATE_DOCUMENT for a result. The test registers an output stream
        // for the chosen URI and returns that URI, then checks that the written JSON is the last
        // run.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val target = Uri.parse("content://documents/evidence.json")
        val saved = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(target, saved)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(target))
        assertEquals(runId, JSONObject(saved.toString("UTF-8")).getString("runId"))
        click("Share")
        // Share opens a chooser whose wrapped intent carries a content URI from the app's file
        // provider authority; reading it back shows the shared file holds the same run.
        val chooser = shadowOf(activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.privira.android.files", stream.authority)
        assertTrue(activity.contentResolver.openInputStream(stream)!!.reader().readText().contains(runId))
    }

    @Test
    fun athenaAnswersAboutTheOpenTicker() {
        launch()
        signIn()
        click("AAPL")
        settled()
        type("Ask Athena about AAPL", "Why is it below VWAP?")
        click("Ask")
        // The answer is tied to the open ticker and is shown together with an "Information as of"
        // line.
        await("Athena") { activity.state.athenaText != null && "athena" !in activity.state.loading }
        assertEquals("AAPL", activity.state.athenaSymbol)
        assertTrue(shows(activity.state.athenaText!!) && shows("Information as of"))
    }
}
