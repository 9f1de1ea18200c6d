/*
 * Checks a wire JSON payload for one symbol and builds a client projection from it. The projection
 * starts as the fail-closed state from unavailable. project checks the symbol and representation
 * version, then hands the same mutable result to three section helpers in turn: comprehensive
 * report, native run report and market chart. Each helper catches every exception and writes its
 * own invalid marker, so one bad section leaves the others' keys alone. The small validators code,
 * codes, instant and decimal signal bad input only by throwing, and validateRun chains them over a
 * parsed run.
 */
package com.privira.android

import java.math.BigDecimal
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Validates the versioned Native Quant v3 projection consumed by the client. */
object NativeQuantV3 {
    /**
     * Matches an uppercase letter followed by at most 127 uppercase letters, digits or
     * underscores, so a code is 1 to 128 characters long: "RUN_OK" passes, while "run" and "_A"
     * fail.
     */
    private val code = Regex("[A-Z][A-Z0-9_]{0,127}")
    /**
     * Accepts an optional minus, an integer part with no leading zeros and an optional fraction of
     * at least one digit: "0.50" passes, while "01", ".5", "1." and "1e3" fail.
     */
    private val decimalRegex = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?")

    /**
     * Any value that is not a matching String throws IllegalStateException, including
     * JSONObject.NULL and numbers.
     */
    internal fun code(value: Any?): String = (value as? String)?.takeIf { code.matches(it) }
        ?: error("Invalid code")

    /**
     * Accepts an empty array. Returns the same instance, so callers can validate and store the
     * array in one expression.
     */
    internal fun codes(value: JSONArray): JSONArray {
        require(value.length() <= 128)
        for (index in 0 until value.length()) code(value[index])
        return value
    }

    /**
     * Rejects anything without a trailing Z, such as a "+00:00" offset, before parsing.
     * Instant.parse then throws on a malformed timestamp.
     */
    internal fun instant(value: String): Instant {
        require(value.endsWith("Z"))
        return Instant.parse(value)
    }

    /**
     * Returns nothing and throws on failure. JSONObject.NULL is allowed only when nullable is set,
     * and a missing key has already thrown at the caller's get.
     */
    private fun decimal(value: Any?, nullable: Boolean = false) {
        if (nullable && value == JSONObject.NULL) return
        require(value is String && value.length <= 128 && decimalRegex.matches(value))
    }

    /**
     * Throws on the first violation. applyReport turns that throw into REPORT_INVALID for the
     * whole report.
     */
    private fun validateRun(run: JSONObject, symbol: String) {
        require(
            run.getString("contractVersion") == "2.1.0" &&
                run.getString("symbol") == symbol &&
                run.getString("authority") == "EVIDENCE_ONLY"
        )
        // Comparing get() with false requires the JSON boolean false. A string "false" fails, and
        // a missing key throws.
        require(
            run.get("paperAuthorityGranted") == false &&
                run.get("liveAuthorityGranted") == false &&
                run.get("timingGrantsFreshness") == false
        )
        val evaluated = instant(run.getString("evaluatedAtUtc"))
        // Both times may equal the evaluation time but not follow it.
        require(
            instant(run.getString("checkpointUtc")) <= evaluated &&
                instant(run.getString("knowledgeCutoffUtc")) <= evaluated
        )
        code(run["analysis"])
        code(run["temporalDisposition"])
        // isNull is also true for an absent key, so stoppedAt may be missing, null or a code.
        if (!run.isNull("stoppedAt")) code(run["stoppedAt"])
        codes(run.getJSONArray("reasonCodes"))
        val stages = run.getJSONArray("stages")
        require(stages.length() <= 64)
        for (index in 0 until stages.length()) {
            val stage = stages.getJSONObject(index)
            code(stage["stage"])
            code(stage["status"])
            codes(stage.getJSONArray("reasonCodes"))
        }
        // Both keys must exist even when their value is null, because isNull alone would also pass
        // an absent key.
        require(run.has("analyticalOutput") && run.has("nativeOutput"))
        if (!run.isNull("analyticalOutput")) {
            val output = run.getJSONObject("analyticalOutput")
            require(
                output.getString("representationVersion") == "1.0.0" &&
                    output.getString("decimalEncoding") == "EXACT_DECIMAL_STRING" &&
                    output.getString("authority") == "EVIDENCE_ONLY"
            )
            // Compared as raw strings, so two spellings of the same instant do not match.
            require(output.getString("informationCutoffUtc") == run.getString("knowledgeCutoffUtc"))
            val unit = output.getJSONObject("priceUnit")
            code(unit["currency"])
            code(unit["quantityUnit"])
            // anbm and its evaluation may each be null or absent, and then no band checks run.
            val anbm = if (output.isNull("anbm")) null else output.getJSONObject("anbm")
            if (anbm != null && !anbm.isNull("evaluation")) {
                val evaluation = anbm.getJSONObject("evaluation")
                require(evaluation.getString("checkpointUtc") == run.getString("checkpointUtc"))
                if (!evaluation.isNull("action")) code(evaluation["action"])
                // Unlike action, these three fields must be non-null codes.
                listOf("nextPositionState", "authority", "sigmaUnit")
                    .forEach { field -> code(evaluation[field]) }
                codes(evaluation.getJSONArray("reasonCodes"))
                // All seven keys must be present, and each must be null or an exact decimal
                // string.
                listOf(
                    "upperBand",
                    "lowerBand",
                    "upperAnchor",
                    "lowerAnchor",
                    "canonicalVwap",
                    "dynamicTrail",
                    "sigma"
                ).forEach { field -> decimal(evaluation[field], nullable = true) }
            }
        }
        if (!run.isNull("nativeOutput")) {
            val output = run.getJSONObject("nativeOutput")
            // Both fields hold JSON encoded as text. Malformed text throws JSONException.
            val decision = JSONObject(output.getString("governorDecisionJson"))
            val council = JSONObject(output.getString("councilEvidenceJson"))
            require(decision.getString("schemaVersion") == "1.0.0")
            require(council.getString("schemaVersion") == "1.0.0")
            require(
                decision.getString("authority") == "SHADOW_ONLY" &&
                    decision.get("paperAuthorityGranted") == false &&
                    decision.get("liveAuthorityGranted") == false &&
                    council.getString("authority") == "ZERO_DECISION_AUTHORITY"
            )
            code(decision["state"])
            codes(decision.getJSONArray("reasonCodes"))
            decimal(decision["permittedQuantity"], nullable = true)
        }
        // Only GOVERNED_OUTPUT requires both outputs. Any other analysis code lets either output
        // be null.
        if (run.getString("analysis") == "GOVERNED_OUTPUT") {
            require(!run.isNull("nativeOutput") && !run.isNull("analyticalOutput"))
        }
    }

    /** Returns a fail-closed empty analytical state for the requested symbol. */
    fun unavailable(symbol: String, reason: String): JSONObject =
        JSONObject().put("symbol", symbol).put("nativeV3", true)
            .put("nativeRuns", JSONArray()).put("nativeReasons", JSONArray(listOf(reason)))
            .put("chart", JSONArray()).put("assessment", "UNAVAILABLE")
            .put("availability", "UNAVAILABLE")

    /** Validates the wire payload for [symbol]; each invalid section falls back to a fail-closed state. */
    fun project(wire: JSONObject, symbol: String): JSONObject {
        // These checks sit outside any try, so a wrong symbol or version propagates to the caller
        // instead of giving a fallback.
        require(Protocol.isSymbol(symbol) && wire.getString("symbol") == symbol)
        require(wire.getString("representationVersion") == "1.0.0")
        val result = unavailable(symbol, "REPORT_UNAVAILABLE")
        // The helpers write separate keys, so a failure in one leaves the keys written by the
        // others unchanged.
        applyComprehensiveReport(wire, symbol, result)
        applyReport(wire, symbol, result)
        applyMarket(wire, symbol, result)
        return result
    }

    private fun applyComprehensiveReport(wire: JSONObject, symbol: String, result: JSONObject) {
        try {
            // isNull is true for an absent key, so a missing report takes the reason-code path.
            if (!wire.isNull("comprehensiveReport")) {
                result.put("comprehensiveReport",
                    ComprehensiveReport.validate(wire.getJSONObject("comprehensiveReport"), symbol))
                    .put("comprehensiveReportReasonCodes", JSONArray())
                return
            }
            // An absent reason key defaults to COMPREHENSIVE_REPORT_UNAVAILABLE. Present but
            // invalid codes throw and become COMPREHENSIVE_REPORT_INVALID.
            val reasons = if (wire.has("comprehensiveReportReasonCodes"))
                codes(wire.getJSONArray("comprehensiveReportReasonCodes"))
            else JSONArray(listOf("COMPREHENSIVE_REPORT_UNAVAILABLE"))
            result.put("comprehensiveReportReasonCodes", reasons)
        } catch (_: Exception) {
            // Makes sure no report object is left beside the invalid reason.
            result.remove("comprehensiveReport")
            result.put("comprehensiveReportReasonCodes",
                JSONArray(listOf("COMPREHENSIVE_REPORT_INVALID")))
        }
    }

    private fun applyReport(wire: JSONObject, symbol: String, result: JSONObject) {
        try {
            if (wire.isNull("report")) {
                // reportReasonCodes must exist when the report is null. Otherwise getJSONArray
                // throws and the catch records REPORT_INVALID.
                result.put("nativeReasons", codes(wire.getJSONArray("reportReasonCodes")))
                return
            }
            val envelope = wire.getJSONObject("report")
            require(envelope.getString("symbol") == symbol)
            require(envelope.getString("representationVersion") == "1.0.0")
            codes(envelope.getJSONArray("reasonCodes"))
            code(envelope["state"])
            val reportRuns = envelope.getJSONArray("runs")
            require(reportRuns.length() <= 20)
            // FOUND must come with at least one run, and every other state with none. For example,
            // FOUND with 0 runs fails, and NOT_FOUND with 2 runs fails.
            require(
                (envelope.getString("state") == "FOUND") == (reportRuns.length() > 0)
            )
            // add returns false for a repeated runId, which fails the require below.
            val ids = LinkedHashSet<String>()
            val parsedRuns = mutableListOf<JSONObject>()
            
            for (index in 0 until reportRuns.length()) {
                val item = reportRuns.getJSONObject(index)
                val canonical = item.getString("canonicalJson")
                
                // Caps the canonical text before it is hashed and parsed.
                require(canonical.length <= 1_000_000)
                // The runId must be "npr3_" followed by the lowercase hex SHA-256 of the canonical
                // UTF-8 bytes, 64 characters. %02x on a negative Byte prints its unsigned value,
                // so -1 gives "ff".
                val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
                val digestHex = digest.joinToString("") { eachByte -> "%02x".format(eachByte) }
                
                val id = item.getString("runId")
                require(id == "npr3_" + digestHex && ids.add(id))
                
                // Parsing comes after the id check, so the stored run is the exact text whose hash
                // was checked.
                val parsed = JSONObject(canonical)
                validateRun(parsed, symbol)
                
                // Keeps the id, the original text and the parsed run together for the client.
                parsedRuns.add(
                    JSONObject()
                        .put("runId", id)
                        .put("canonicalJson", canonical)
                        .put("run", parsed)
                )
            }
            // Puts the newest evaluatedAtUtc first, so a 10:05 run precedes a 10:00 run. Equal
            // times fall back to ascending runId, which makes the order deterministic.
            val orderedRuns = parsedRuns.sortedWith(
                compareByDescending<JSONObject> { run ->
                    instant(run.getJSONObject("run").getString("evaluatedAtUtc"))
                }.thenBy { run -> run.getString("runId") }
            )
            
            result.put("nativeRuns", JSONArray(orderedRuns))
            
            // Uses the newest run's reasons. With no runs, which the state rule allows only when
            // the state is not FOUND, the envelope's reasons are used.
            result.put(
                "nativeReasons",
                orderedRuns.firstOrNull()
                    ?.getJSONObject("run")
                    ?.getJSONArray("reasonCodes")
                    ?: envelope.getJSONArray("reasonCodes")
            )
            
            // With no runs, assessment stays UNAVAILABLE and updatedAt is never set.
            orderedRuns.firstOrNull()
                ?.getJSONObject("run")
                ?.let { latest ->
                    result.put("assessment", latest.getString("analysis"))
                    result.put("updatedAt", latest.getString("evaluatedAtUtc"))
                }
        } catch (_: Exception) {
            // Resets runs and reasons only. Assessment and updatedAt are not touched here.
            result.put("nativeRuns", JSONArray())
            result.put("nativeReasons", JSONArray(listOf("REPORT_INVALID")))
        }
    }

    private fun applyMarket(wire: JSONObject, symbol: String, result: JSONObject) {
        try {
            if (wire.isNull("market")) {
                // When there is no market, the chart stays empty and availability stays
                // UNAVAILABLE. A missing marketReasonCodes throws into MARKET_INVALID.
                result.put(
                    "chartReasons",
                    codes(wire.getJSONArray("marketReasonCodes"))
                )
                return
            }
            val market = wire.getJSONObject("market")
            require(market.getString("symbol") == symbol)
            require(market.getString("representationVersion") == "1.0.0")
            val availability = market.getString("availability")
            require(
                availability == "AVAILABLE" || availability == "UNAVAILABLE"
            )
            val points = market.getJSONArray("points")
            require(points.length() <= 2_000)
            // Stored before the availability branch, so UNAVAILABLE markets also keep their
            // reasons.
            result.put(
                "chartReasons",
                codes(market.getJSONArray("reasonCodes"))
            )
            // Expected unavailability is an explicit fail-closed state, not a malformed payload.
            if (availability != "AVAILABLE") {
                // A declared UNAVAILABLE market must carry no points. Otherwise the catch marks it
                // invalid.
                require(points.length() == 0)
                return
            }
            require(
                market.getString("source") == "RETAINED_PROVIDER_FINAL_BARS" &&
                    market.getString("interval") == "1m"
            )
            // An AVAILABLE market needs at least one bar, because price is read from the last bar.
            require(points.length() > 0)
            var previous: Instant? = null
            
            for (index in 0 until points.length()) {
                val point = points.getJSONObject(index)
                val start = instant(point.getString("startUtc"))
                val end = instant(point.getString("endUtc"))
                
                // Each bar spans exactly 60 seconds and may not start before the previous bar's
                // end. Gaps are allowed, but overlaps are not: after a 09:30 to 09:31 bar, a start
                // of 09:31 passes and a start of 09:30:30 fails.
                require(
                    end == start.plusSeconds(60) &&
                        (previous == null || start >= previous)
                )
                
                listOf("open", "high", "low", "close").forEach { field ->
                    decimal(point[field])
                }
                // Both keys must exist, but their values may be null.
                listOf("volume", "cumulativeVwap").forEach { field ->
                    decimal(
                        point[field],
                        nullable = true
                    )
                }
                
                // BigDecimal comparison operators use compareTo, so "1.0" and "1.00" count as
                // equal. The low price must be strictly positive.
                val low = BigDecimal(point.getString("low"))
                val high = BigDecimal(point.getString("high"))
                require(
                    low > BigDecimal.ZERO &&
                        low <= high
                )
                
                // Open and close must each lie within the bar's low-to-high range.
                listOf("open", "close").forEach { field ->
                    val price = BigDecimal(point.getString(field))
                    require(price >= low && price <= high)
                }
                
                if (!point.isNull("volume")) {
                    require(
                        BigDecimal(point.getString("volume")) >=
                            BigDecimal.ZERO
                    )
                }
                previous = end
            }
            // Stores the validated points array itself and takes price from the last bar's close.
            // A valid wire AVAILABLE becomes CONNECTED in the projection. sessionDate and
            // capturedThroughUtc are copied without format checks, and a missing one throws into
            // the catch.
            result.put("chart", points)
                .put(
                    "price",
                    points.getJSONObject(
                        points.length() - 1
                    )
                        .getString("close")
                )
                .put(
                    "availability",
                    "CONNECTED"
                )
                .put(
                    "sessionDate",
                    market.getString(
                        "sessionDate"
                    )
                )
                .put(
                    "chartAsOf",
                    market.getString(
                        "capturedThroughUtc"
                    )
                )
        } catch (_: Exception) {
            // Clears chart, price and sessionDate that may already have been written for the
            // invalid market. chartAsOf is not removed here.
            result.put("chart", JSONArray()).remove("price")
            result.remove("sessionDate")
            result.put("chartReasons", JSONArray(listOf("MARKET_INVALID")))
                .put("availability", "UNAVAILABLE")
        }
    }

}
