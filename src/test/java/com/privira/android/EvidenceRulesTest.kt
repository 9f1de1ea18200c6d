/*
 * Checks two evidence gates against hand-built JSON: EntryStatus.from, which turns a market view
 * and a clock into a displayed entry state, and AssessmentEvidence, which picks a strategy row and
 * decides whether a headline score may be shown. Each test starts from one fully valid fixture and
 * changes a single field. That way each assertion isolates one rule that must turn the result into
 * NO_DATA, SAVED, null or a fallback text. The fixed instants at and now keep the expiry and
 * staleness checks deterministic.
 */
package com.privira.android

import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EvidenceRulesTest {
    /**
     * Every timestamp in the fixtures derives from this instant; now is ten seconds later, inside
     * the default sixty-second expiry.
     */
    private val at = Instant.parse("2024-05-01T14:30:00Z")
    private val now = at.plusSeconds(10)

    /**
     * Builds a market view that passes every check by default: connected, not historical, valid
     * data quality with no missing bars, and a session date computed in New York time from now.
     * The entry is a verified READY one whose reason carries padding that the assertions expect
     * trimmed. Only state, source and expiry are parameters; other cases mutate the returned
     * object.
     */
    private fun market(state: String = "READY", source: String = "VERIFIED_GOVERNOR", expires: Instant = at.plusSeconds(60)) = JSONObject()
        .put("historical", false).put("availability", "CONNECTED").put("symbol", "AAPL").put("snapshotId", "snap-1")
        .put("assessmentContext", JSONObject().put("source", "CURRENT").put("informationCutoffUtc", "$at").put("observedAsOfUtc", "$at")
            .put("marketState", JSONObject.NULL).put("sessionDate", now.atZone(ZoneId.of("America/New_York")).toLocalDate().toString()))
        .put("dataQuality", JSONObject().put("state", "VALID").put("expectedBars", 10).put("missingBars", 0).put("finalBars", 10))
        .put("entryStatus", JSONObject().put("state", state).put("source", source).put("reason", " Breakout confirmed ")
            .put("sizeLimited", false).put("side", "LONG").put("asOf", "$at").put("expiresAt", "$expires").put("decisionId", "dcv_" + "0".repeat(64)))

    @Test
    fun entryStatusAcceptsOnlyCurrentVerifiedReadiness() {
        val ready = EntryStatus.from(market(), now)
        assertEquals("READY" to "Breakout confirmed", ready.state to ready.reason)
        val limited = market().apply { getJSONObject("entryStatus").put("sizeLimited", true) }
        assertEquals("READY*", EntryStatus.from(limited, now).label)
        // READY counts only with the VERIFIED_GOVERNOR source and becomes NO_DATA from any other.
        // FORMING is the reverse: from the verified source it gives NO_DATA, and from STRATEGY it
        // is shown as FORMING.
        assertEquals("NO_DATA", EntryStatus.from(market(source = "STRATEGY"), now).state)
        assertEquals("NO_DATA", EntryStatus.from(market(state = "FORMING"), now).state)
        assertEquals("FORMING", EntryStatus.from(market(state = "FORMING", source = "STRATEGY"), now).state)
        assertEquals("NO_DATA", EntryStatus.from(market().put("loadError", "offline"), now).state)
        assertEquals("NO_DATA", EntryStatus.from(market().apply { getJSONObject("assessmentContext").put("marketState", "HALTED") }, now).state)
        // Moving the clock to 130 s after the observation gives NO_DATA. The next case, where only
        // expiresAt falls before now, keeps a state whose reason tells the user to refresh.
        assertEquals("NO_DATA", EntryStatus.from(market(), at.plusSeconds(130)).state)
        val expired = EntryStatus.from(market(expires = at.plusSeconds(5)), now)
        assertEquals("This entry assessment has expired. Refresh to check the latest data.", expired.reason)
        // A historical view reports SAVED instead of a current state, and a null view still yields
        // an accessible label.
        assertEquals("SAVED", EntryStatus.from(market().put("historical", true), now).state)
        assertEquals("No current entry data", EntryStatus.from(null, now).accessibleLabel)
    }

    /**
     * id defaults to the side so the assertions can tell which row candidate returned.
     */
    private fun row(side: String, version: String = "v1", id: String = side) =
        JSONObject().put("strategyId", "S").put("strategyVersion", version).put("side", side).put("id", id)

    @Test
    fun candidateNeedsOneVersionAndOneRowForTheSide() {
        // candidate returns a row only when all rows for strategy S share one version and exactly
        // one row matches the requested side. Mixed versions, a duplicate side, an absent side or
        // a non-object entry in the array all give null.
        assertEquals("LONG", AssessmentEvidence.candidate(JSONArray(listOf(row("LONG"), row("SHORT"))), "S", "LONG")?.getString("id"))
        assertNull(AssessmentEvidence.candidate(JSONArray(listOf(row("LONG"), row("SHORT", "v2"))), "S", "LONG"))
        assertNull(AssessmentEvidence.candidate(JSONArray(listOf(row("LONG"), row("LONG", id = "x"))), "S", "LONG"))
        assertNull(AssessmentEvidence.candidate(JSONArray(listOf(row("LONG"))), "S", "FLAT"))
        assertNull(AssessmentEvidence.candidate(JSONArray(listOf(row("LONG"), "text")), "S", "LONG"))
    }

    /**
     * A scored assessment that passes every headline check: ELIGIBLE, coverage 100, and one
     * applicable valid family whose assessment points at observation o1, which carries a rawValue.
     */
    private fun scored() = JSONObject().put("state", "ELIGIBLE").put("evidenceStrength", 80).put("evidenceCoverage", 100)
        .put("scoringBreakdown", JSONObject().put("totalWeight", 1).put("families", JSONArray().put(JSONObject()
            .put("familyId", "LIQUIDITY").put("applicable", true).put("status", "VALID").put("coverage", 1).put("displayScore", 80)
            .put("assessments", JSONArray().put(JSONObject().put("assessmentId", "a1").put("observationId", "o1")
                .put("familyId", "LIQUIDITY").put("status", "VALID"))))))
        .put("sourceObservations", JSONArray().put(JSONObject().put("observationId", "o1").put("familyId", "LIQUIDITY")
            .put("status", "VALID").put("rawValue", "1.25")))

    /**
     * Holds only the fields headlineScore is exercised on here: availability, the historical flag,
     * data quality state and the assessment context source.
     */
    private fun view(historical: Boolean, source: String) = JSONObject().put("availability", "CONNECTED").put("historical", historical)
        .put("dataQuality", JSONObject().put("state", "VALID")).put("assessmentContext", JSONObject().put("source", source))

    @Test
    fun headlineScoreShowsOnlyFullyEvidencedScores() {
        // The headline is evidenceStrength as a Double. Each following case removes one condition
        // and expects null: a load error, coverage of 99, a non-eligible state, or an observation
        // without a raw value.
        assertEquals(80.0, AssessmentEvidence.headlineScore(scored(), view(false, "CURRENT"))!!, 0.0)
        assertNull(AssessmentEvidence.headlineScore(scored(), view(false, "CURRENT").put("loadError", "offline")))
        assertNull(AssessmentEvidence.headlineScore(scored().put("evidenceCoverage", 99), view(false, "CURRENT")))
        assertNull(AssessmentEvidence.headlineScore(scored().put("state", "EXPIRED"), view(false, "CURRENT")))
        val unobserved = scored().apply { getJSONArray("sourceObservations").getJSONObject(0).remove("rawValue") }
        assertNull(AssessmentEvidence.headlineScore(unobserved, view(false, "CURRENT")))
        // A recorded record skips the breakdown but needs its completeness flag.
        val recorded = JSONObject().put("evidenceStrength", 72.5).put("evidenceCoverage", 100)
        assertNull(AssessmentEvidence.headlineScore(recorded, view(true, "RECORDED_MATERIAL")))
        assertEquals(72.5, AssessmentEvidence.headlineScore(recorded.put("recordedEvidenceComplete", true), view(true, "RECORDED_MATERIAL"))!!, 0.0)
        // The recorded path needs both a historical view and the RECORDED_MATERIAL source, so the
        // same complete record under CURRENT gives null.
        assertNull(AssessmentEvidence.headlineScore(recorded, view(true, "CURRENT")))
    }
}
