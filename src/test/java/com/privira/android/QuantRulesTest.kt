/*
 * Exercises NativeQuantV3.project and ComprehensiveReport.validate on payloads built from the
 * symbol data files. Each project case corrupts one section of a valid AAPL payload. It then
 * checks that only that section is dropped, with its reason code, while the other sections
 * survive. The validate cases apply one change each to a fresh copy, and every change must make
 * validation fail.
 */
package com.privira.android

import com.privira.stub.QuantData
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuantRulesTest {
    /** The stand-in's wire payload for [symbol], built from its data files. */
    private fun wire(symbol: String = "AAPL") = QuantData(File("stubs/backend/data/symbols")).view(symbol, Instant.now())

    /**
     * Renders a reason-code array as JSON text so it can be compared exactly.
     */
    private fun JSONObject.reasons(key: String) = getJSONArray(key).toString()

    @Test
    fun projectFailsClosedOneSectionAtATime() {
        // A clean payload gives a connected view with a price, two native runs and no report
        // reasons.
        val full = NativeQuantV3.project(wire(), "AAPL")
        assertEquals("CONNECTED" to "195.70", full["availability"] to full["price"])
        assertEquals(2, full.getJSONArray("nativeRuns").length())
        assertEquals("[]", full.reasons("comprehensiveReportReasonCodes"))

        // Emptying one run's canonical JSON removes every native run with REPORT_INVALID, yet the
        // price and the report remain.
        val badRun = wire().apply { getJSONObject("report").getJSONArray("runs").getJSONObject(0).put("canonicalJson", "{}") }
        NativeQuantV3.project(badRun, "AAPL").let {
            assertEquals("[\"REPORT_INVALID\"]", it.reasons("nativeReasons"))
            assertEquals(0, it.getJSONArray("nativeRuns").length())
            assertTrue(it.has("price") && it.has("comprehensiveReport"))
        }
        // Giving the second point the first point's time range invalidates the market section: no
        // price, UNAVAILABLE and MARKET_INVALID, while the runs survive.
        val overlap = wire().apply {
            val points = getJSONObject("market").getJSONArray("points")
            points.getJSONObject(1).put("startUtc", points.getJSONObject(0)["startUtc"]).put("endUtc", points.getJSONObject(0)["endUtc"])
        }
        NativeQuantV3.project(overlap, "AAPL").let {
            assertEquals("UNAVAILABLE" to "[\"MARKET_INVALID\"]", it["availability"] to it.reasons("chartReasons"))
            assertFalse(it.has("price"))
            assertEquals(2, it.getJSONArray("nativeRuns").length())
        }
        // A report with a different authority is dropped with COMPREHENSIVE_REPORT_INVALID, and
        // the price is untouched.
        val badReport = wire().apply { getJSONObject("comprehensiveReport").put("authority", "evidence") }
        NativeQuantV3.project(badReport, "AAPL").let {
            assertEquals("[\"COMPREHENSIVE_REPORT_INVALID\"]", it.reasons("comprehensiveReportReasonCodes"))
            assertFalse(it.has("comprehensiveReport"))
            assertEquals("195.70", it["price"])
        }
        // NVDA yields REPORT_NOT_FOUND and MARKET_DATA_UNAVAILABLE reason codes rather than an
        // exception.
        NativeQuantV3.project(wire("NVDA"), "NVDA").let {
            assertEquals("[\"REPORT_NOT_FOUND\"]", it.reasons("nativeReasons"))
            assertEquals("[\"MARKET_DATA_UNAVAILABLE\"]", it.reasons("chartReasons"))
        }
        // Projecting a payload under a symbol other than the requested one throws.
        assertThrows(IllegalArgumentException::class.java) { NativeQuantV3.project(wire(), "MSFT") }
    }

    @Test
    fun reportValidationRejectsWhatTheScreensCannotShow() {
        val report = wire().getJSONObject("comprehensiveReport")
        // validate returns the very same object when the report is valid, and it accepts a record
        // whose evaluatedAtUtc is null.
        assertSame(report, ComprehensiveReport.validate(report, "AAPL"))
        val record = { it: JSONObject -> it.getJSONArray("sections").getJSONObject(0).getJSONArray("records").getJSONObject(0) }
        ComprehensiveReport.validate(JSONObject(report.toString()).also { record(it).put("evaluatedAtUtc", JSONObject.NULL) }, "AAPL")
        // Each change breaks one rule: a wrong symbol, a non-UTC offset, a duplicated section, an
        // unknown reason code, a missing evaluatedAtUtc, an unparseable checkpoint, or data that
        // is not an object.
        listOf<(JSONObject) -> Unit>(
            { it.put("symbol", "MSFT") },
            { it.put("generatedAtUtc", "2025-06-13T14:00:00+02:00") },
            { it.getJSONArray("sections").put(it.getJSONArray("sections").getJSONObject(0)) },
            { it.getJSONArray("sections").getJSONObject(0).put("reasonCodes", JSONArray(listOf("late"))) },
            { record(it).remove("evaluatedAtUtc") },
            { record(it).put("checkpointUtc", "yesterday") },
            { record(it).put("data", "text") },
        ).forEach { change ->
            val copy = JSONObject(report.toString()).also(change)
            assertTrue(runCatching { ComprehensiveReport.validate(copy, "AAPL") }.isFailure)
        }
    }
}
