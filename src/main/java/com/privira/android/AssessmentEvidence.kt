/*
 * Decides whether a strategy candidate's evidence score may be shown, by checking loosely typed
 * JSON from strategy and market payloads. candidate picks one strategy row, and headlineScore then
 * runs a chain of gates over the market snapshot and the candidate. It calls setupIsCurrent for
 * lifecycle timing under current-market authority and familyReady for evidence from each scoring
 * family. The small helpers number, bounded, text, unique and records turn raw JSON values into
 * typed values and return null or false on malformed input. statusLabel and familyName only
 * produce display text.
 */
package com.privira.android

import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object AssessmentEvidence {
    /**
     * Every row sharing strategyId must carry a nonblank, identical strategyVersion. For example,
     * rows at versions v1 and v2 give null even if only one of them matches side.
     */
    fun candidate(strategies: JSONArray?, strategyId: String?, side: String): JSONObject? {
        if (strategyId.isNullOrBlank() || side !in setOf("LONG", "SHORT")) return null
        // records returns null for a missing array or for any element that is not an object, so
        // one malformed entry rejects every strategy.
        val rows = records(strategies) ?: return null
        val indexed = rows.filter { it.opt("strategyId") == strategyId }
        if (indexed.isEmpty() || indexed.any { text(it.opt("strategyVersion")) == null }) return null
        if (indexed.map { it.opt("strategyVersion") }.distinct().size != 1) return null
        // singleOrNull rejects two rows for the same side as well as none.
        return indexed.filter { it.opt("side") == side }.singleOrNull()
            ?.takeIf { text(it.opt("id")) != null }
    }

    fun headlineScore(
        candidate: JSONObject?,
        market: JSONObject,
        refreshFailed: Boolean = false,
    ): Double? {
        candidate ?: return null
        // evidenceStrength must be a finite number in 0..100, and a numeric string counts.
        val score = bounded(candidate.opt("evidenceStrength")) ?: return null
        if (
            market.opt("availability") != "CONNECTED" ||
            market.optJSONObject("dataQuality")?.opt("state") !in setOf("VALID", "DEGRADED")
        ) {
            return null
        }
        val source = market.optJSONObject("assessmentContext")?.opt("source")
        val retainedRecord = market.opt("historical") == true &&
            source in setOf(
                "FROZEN_ANALYSIS",
                "RECORDED_MATERIAL",
                "LAST_LOADED",
            )
        val failedRefresh =
            refreshFailed || market.opt("loadError") !in setOf(null, JSONObject.NULL, "")
        val currentAuthority = market.opt("historical") == false &&
            source == "CURRENT" &&
            !failedRefresh
        if (!currentAuthority && !retainedRecord) return null
        if (currentAuthority &&
            (
                !displayableCurrentState(candidate.opt("state")) ||
                    !setupIsCurrent(candidate, market)
                )
        ) {
            return null
        }
        // The key must be present with an explicit JSON null. If the key is missing, the snapshot
        // does not count as limited.
        val retainedLimitedSnapshot = source == "LAST_LOADED" &&
            candidate.has("scoringBreakdown") &&
            candidate.isNull("scoringBreakdown")
        // Recorded or limited snapshots skip the breakdown checks below and need only the
        // completeness flag plus full coverage. FROZEN_ANALYSIS and a LAST_LOADED snapshot that
        // has a breakdown fall through to the full checks.
        if (retainedRecord && (source == "RECORDED_MATERIAL" || retainedLimitedSnapshot)) {
            return if (
                candidate.opt("recordedEvidenceComplete") == true &&
                    coverage(candidate) == 100.0
            ) {
                score
            } else {
                null
            }
        }
        // The comparison is exact on the 0..100 scale, so 99.99 fails. Family coverage in
        // familyReady uses a 0..1 scale instead.
        if (coverage(candidate) != 100.0) return null
        val breakdown = candidate.optJSONObject("scoringBreakdown") ?: return null
        // totalWeight is checked only for being present and positive, and its value is not used
        // further.
        number(breakdown.opt("totalWeight"))
            ?.takeIf { it > 0.0 }
            ?: return null
        val families = records(breakdown.opt("families")) ?: return null
        if (!unique(families, "familyId")) return null
        // A string such as "true" is not a Boolean and rejects the whole candidate.
        if (families.any { it.opt("applicable") !is Boolean }) return null
        val applicable = families.filter { it.opt("applicable") == true }
            .takeIf { it.isNotEmpty() }
            ?: return null
        if (applicable.any { family -> !familyReady(family, candidate) }) return null
        return score
    }

    /** Checks that the candidate's active setup lifecycle is consistent with the current market snapshot. */
    private fun setupIsCurrent(candidate: JSONObject, market: JSONObject): Boolean {
        val lifecycle = candidate.optJSONObject("setupLifecycle")
        val breakoutRetest = candidate.opt("strategyId") == "BREAKOUT_RETEST" &&
            candidate.opt("strategyVersion") == "gt-m2-breakout-retest-v2"
        if (lifecycle == null) {
            // A missing lifecycle passes only when setupLifecycle is absent or JSON null and the
            // strategy is not BREAKOUT_RETEST at that version. A non-object value fails.
            return !breakoutRetest && (
                !candidate.has("setupLifecycle") || candidate.isNull("setupLifecycle")
            )
        }
        // runCatching turns every failed require, missing key, failed cast or Instant.parse error
        // into false.
        return runCatching {
            require(lifecycle.getString("status") == "ACTIVE")
            require(lifecycle.getString("setupId").isNotBlank())
            val cutoff = Instant.parse(
                market.getJSONObject("assessmentContext").opt("informationCutoffUtc") as String,
            )
            val evaluation = Instant.parse(lifecycle.opt("evaluatedAtUtc") as String)
            val confirmation = Instant.parse(
                lifecycle.opt("confirmedAtUtc") as String,
            )
            val expiration = Instant.parse(lifecycle.opt("expiresAtUtc") as String)
            // The evaluation time must equal the market's information cutoff, and expiry must be
            // exactly 30 minutes after confirmation. For example, a confirmation at 10:00Z needs
            // an expiry of 10:30Z.
            require(
                evaluation == cutoff &&
                    confirmation <= evaluation &&
                    expiration > evaluation &&
                    expiration == confirmation.plusSeconds(1_800),
            )
            val lifecycleInputs = ids(lifecycle, "inputArtifactIds")
            // Only the presence of the reason codes is required.
            lifecycle.getJSONArray("reasonCodes")
            val provenance = lifecycle.getJSONObject("geometryProvenance")
            val artifacts = ids(provenance, "inputArtifactIds")
            // Geometry artifacts must be a subset of the lifecycle's input artifacts, and later
            // checks test stage and input artifacts against this subset.
            require(lifecycleInputs.containsAll(artifacts))
            val rangeStart = Instant.parse(provenance.opt("rangeStartUtc") as String)
            val rangeEnd = Instant.parse(provenance.opt("rangeEndUtc") as String)
            require(rangeStart < rangeEnd)
            var previousEnd: Instant? = null
            // The stages run in this fixed order. The first must start at or after rangeEnd, and
            // each later stage must start at or after the previous stage's end.
            listOf("breakout", "retest", "confirmation").forEach { stageName ->
                val stage = provenance.getJSONObject(stageName)
                val start = Instant.parse(stage.opt("startUtc") as String)
                val end = Instant.parse(stage.opt("endUtc") as String)
                val observed = Instant.parse(stage.opt("observedAtUtc") as String)
                require(
                    end == start.plusSeconds(60) &&
                        observed >= end &&
                        observed <= evaluation,
                )
                require(artifacts.contains(stage.getString("artifactId")))
                require(previousEnd?.let { it <= start } ?: (rangeEnd <= start))
                // Reads keys such as breakoutAtr, retestAtr and confirmationAtr, each of which
                // must be a finite number that is zero or more.
                require(number(provenance.opt("${stageName}Atr"))?.let { it >= 0.0 } == true)
                val stageInputs = records(provenance.opt("${stageName}InputEvidence"))
                    ?: error("Missing stage evidence")
                // Each stage needs between 1 and 1200 input records.
                require(stageInputs.isNotEmpty() && stageInputs.size <= 1_200)
                val inputTimes = stageInputs.map { input ->
                    val inputStart = Instant.parse(input.opt("startUtc") as String)
                    val inputEnd = Instant.parse(input.opt("endUtc") as String)
                    val inputObserved = Instant.parse(input.opt("observedAtUtc") as String)
                    // Inputs are one-minute windows ending no later than the stage, observed after
                    // they close and no later than the stage observation.
                    require(
                        inputEnd == inputStart.plusSeconds(60) &&
                            inputEnd <= end &&
                            inputObserved >= inputEnd &&
                            inputObserved <= observed,
                    )
                    require(artifacts.contains(input.getString("artifactId")))
                    inputObserved
                }
                // The stage's KnownAtUtc must equal the latest input observation time.
                require(
                    Instant.parse(provenance.opt("${stageName}KnownAtUtc") as String) ==
                        inputTimes.maxOrNull(),
                )
                previousEnd = end
            }
            // The confirmation stage's end must land exactly on the lifecycle's confirmedAtUtc.
            require(previousEnd == confirmation)
            require(number(provenance.opt("boundaryPrice"))?.let { it >= 0.0 } == true)
            // Geometry becomes known when the confirmation stage does, and no later than the
            // evaluation.
            require(
                Instant.parse(provenance.opt("geometryKnownAtUtc") as String) ==
                    Instant.parse(provenance.opt("confirmationKnownAtUtc") as String),
            )
            require(
                Instant.parse(provenance.opt("geometryKnownAtUtc") as String) <= evaluation,
            )
            true
        }.getOrDefault(false)
    }

    /**
     * Throws unless the array holds at most 4000 nonblank, distinct strings. Its only caller,
     * inside runCatching, turns that into false.
     */
    private fun ids(obj: JSONObject, key: String): Set<String> {
        val values = obj.getJSONArray(key)
        require(values.length() <= 4_000)
        return List(values.length()) {
            val id = values.getString(it)
            require(id.isNotBlank())
            id
        }.also { require(it.distinct().size == it.size) }.toSet()
    }

    private fun displayableCurrentState(value: Any?): Boolean =
        value == "ELIGIBLE" || value == "WATCH" || value == "WAIT"

    fun statusLabel(candidate: JSONObject?): String {
        // A lifecycle status from this known set takes priority. optString yields an empty string
        // for a missing key, so it falls through to the candidate state.
        candidate?.optJSONObject("setupLifecycle")?.optString("status")?.takeIf {
            it in setOf(
                "ACTIVE",
                "INVALIDATED",
                "TARGET_PASSED",
                "EXPIRED",
                "UNCONFIRMED",
                "UNAVAILABLE",
            )
        }?.let { return it }
        // A blank or missing state falls back to UNAVAILABLE.
        return candidate?.optString("state")?.takeIf { it.isNotBlank() } ?: "UNAVAILABLE"
    }

    fun familyReady(family: JSONObject, candidate: JSONObject): Boolean {
        val familyId = text(family.opt("familyId")) ?: return false
        // The family must be applicable and VALID, with coverage exactly 1.0 and a displayScore in
        // 0..100.
        if (
            family.opt("applicable") != true ||
            family.opt("status") != "VALID" ||
            number(family.opt("coverage")) != 1.0 ||
            bounded(family.opt("displayScore")) == null
        ) {
            return false
        }
        val assessments = records(family.opt("assessments")) ?: return false
        val observations = records(candidate.opt("sourceObservations")) ?: return false
        // Assessment and observation ids must be nonblank and distinct, so at most one assessment
        // maps to each observation.
        if (
            !unique(assessments, "assessmentId") ||
            !unique(assessments, "observationId") ||
            !unique(observations, "observationId")
        ) {
            return false
        }
        val memberAssessments = assessments.filter { it.opt("status") != "NOT_APPLICABLE" }
        // A family made up only of NOT_APPLICABLE assessments is not ready.
        if (memberAssessments.isEmpty()) return false
        // Every assessment, including NOT_APPLICABLE ones, must match exactly one observation with
        // the same family and status. A VALID observation also needs a numeric rawValue, and any
        // other status fails.
        return assessments.all { assessment ->
            val observation = observations.filter {
                it.opt("observationId") == assessment.opt("observationId")
            }.singleOrNull()
            assessment.opt("familyId") == familyId &&
                observation != null &&
                observation.opt("familyId") == familyId &&
                observation.opt("status") == assessment.opt("status") &&
                (
                    assessment.opt("status") == "NOT_APPLICABLE" ||
                        assessment.opt("status") == "VALID" &&
                            number(observation.opt("rawValue")) != null
                    )
        }
    }

    fun familyName(id: String): String = when (id) {
        "RELATIVE_STRENGTH" -> "Market strength"
        "PRICE_LOCATION" -> "Price position"
        "STRUCTURE" -> "Breakout structure"
        "LIQUIDITY" -> "Spread conditions"
        "PARTICIPATION" -> "Trading activity"
        else -> id.replace('_', ' ')
            .lowercase(Locale.US)
            .replaceFirstChar { it.titlecase(Locale.US) }
            .ifBlank { "Evidence" }
    }

    fun coverage(candidate: JSONObject?): Double? = bounded(candidate?.opt("evidenceCoverage"))

    /**
     * NaN and infinite values are rejected whether they come from numbers or parsed strings.
     */
    private fun number(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }?.takeIf { it.isFinite() }

    private fun bounded(value: Any?): Double? = number(value)?.takeIf { it in 0.0..100.0 }

    private fun text(value: Any?): String? = (value as? String)?.takeIf { it.isNotBlank() }

    private fun unique(values: List<JSONObject>, key: String): Boolean {
        // Every record must carry a nonblank string at key before the values are compared for
        // duplicates.
        if (values.any { text(it.opt(key)) == null }) return false
        return values.map { it.opt(key) }.distinct().size == values.size
    }

    private fun records(value: Any?): List<JSONObject>? {
        val array = value as? JSONArray ?: return null
        // The return inside the lambda exits records itself, so a single non-object element makes
        // the whole result null.
        return (0 until array.length()).map { index -> array.optJSONObject(index) ?: return null }
    }
}
