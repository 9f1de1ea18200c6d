// Part of the stand-in for the app's backend, which can't be had here: builds quant-v3/view and
// Athena's plain answers from the per-symbol data files in stubs/backend/data/symbols/<SYMBOL>/
// (bars.txt: the first bar's start, then "open high low close volume" per one-minute bar;
// runs.json: the runs' own fields; report.json: the report's sections, whose records name a run).
package com.privira.stub

import java.io.File
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

internal class QuantData(private val dir: File) {
    private class Bar(val start: Instant, val open: BigDecimal, val high: BigDecimal, val low: BigDecimal, val close: BigDecimal, val volume: Long) {
        val end: Instant get() = start.plusSeconds(60)
    }

    private class Run(val id: String, val canonical: String, val json: JSONObject)

    private fun bars(symbol: String): List<Bar>? {
        val lines = File(dir, "$symbol/bars.txt").takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() } ?: return null
        val first = Instant.parse(lines[0].trim())
        return lines.drop(1).mapIndexed { index, row ->
            val f = row.trim().split(Regex("\\s+"))
            Bar(first.plusSeconds(60L * index), BigDecimal(f[0]), BigDecimal(f[1]), BigDecimal(f[2]), BigDecimal(f[3]), f[4].toLong())
        }
    }

    private fun file(symbol: String, name: String) = File(dir, "$symbol/$name").readText()

    /** Cumulative volume-weighted typical price through each bar, 4 decimals. */
    private fun vwaps(bars: List<Bar>): List<BigDecimal> {
        var value = BigDecimal.ZERO
        var volume = 0L
        return bars.map { bar ->
            value += (bar.high + bar.low + bar.close).divide(BigDecimal(3), MathContext.DECIMAL64) * BigDecimal(bar.volume)
            volume += bar.volume
            value.divide(BigDecimal(volume), 4, RoundingMode.HALF_UP)
        }
    }

    /** VWAP, sigma of the closes and the bands, over the bars that ended by [checkpoint]. */
    private fun stats(bars: List<Bar>, checkpoint: Instant): JSONObject {
        val seen = bars.filter { it.end <= checkpoint }
        val out = JSONObject().put("bars", seen.size)
        if (seen.isEmpty()) return out
        val vwap = vwaps(seen).last()
        val closes = seen.map { it.close.toDouble() }
        val sigma = BigDecimal(sqrt(closes.sumOf { (it - closes.average()).let { d -> d * d } } / closes.size)).setScale(4, RoundingMode.HALF_UP)
        return out.put("lastClose", seen.last().close.toPlainString()).put("sessionHigh", seen.maxOf { it.high }.toPlainString())
            .put("sessionLow", seen.minOf { it.low }.toPlainString()).put("canonicalVwap", vwap.toPlainString())
            .put("sigma", sigma.toPlainString())
            .put("upperBand", (vwap + sigma * BigDecimal(2)).toPlainString()).put("lowerBand", (vwap - sigma * BigDecimal(2)).toPlainString())
            .put("upperAnchor", (vwap + sigma).toPlainString()).put("lowerAnchor", (vwap - sigma).toPlainString())
    }

    /** A run from its file entry: the contract's fixed fields added, the ANBM numbers computed from the bars. */
    private fun run(symbol: String, spec: JSONObject, bars: List<Bar>): Run {
        val checkpoint = spec.getString("checkpointUtc")
        val run = JSONObject().put("contractVersion", "2.1.0").put("symbol", symbol).put("authority", "EVIDENCE_ONLY")
            .put("paperAuthorityGranted", false).put("liveAuthorityGranted", false).put("timingGrantsFreshness", false)
            .put("checkpointUtc", checkpoint).put("knowledgeCutoffUtc", checkpoint).put("evaluatedAtUtc", spec.getString("evaluatedAtUtc"))
        listOf("analysis", "temporalDisposition", "stoppedAt", "reasonCodes").forEach { run.put(it, spec.opt(it) ?: JSONObject.NULL) }
        run.put("stages", JSONArray(spec.getJSONArray("stages").objects().map {
            JSONObject().put("stage", it["stage"]).put("status", it["status"]).put("reasonCodes", it.optJSONArray("reasonCodes") ?: JSONArray())
        }))
        val analytical = spec.optJSONObject("anbm")?.let { anbm ->
            val stats = stats(bars, Instant.parse(checkpoint))
            val evaluation = JSONObject().put("checkpointUtc", checkpoint).put("action", anbm.opt("action") ?: JSONObject.NULL)
                .put("nextPositionState", anbm.getString("nextPositionState")).put("authority", "EVIDENCE_ONLY")
                .put("sigmaUnit", "PRICE").put("reasonCodes", anbm.getJSONArray("reasonCodes")).put("dynamicTrail", JSONObject.NULL)
            listOf("upperBand", "lowerBand", "upperAnchor", "lowerAnchor", "canonicalVwap", "sigma")
                .forEach { evaluation.put(it, stats.opt(it) ?: JSONObject.NULL) }
            JSONObject().put("representationVersion", "1.0.0").put("decimalEncoding", "EXACT_DECIMAL_STRING")
                .put("authority", "EVIDENCE_ONLY").put("informationCutoffUtc", checkpoint)
                .put("priceUnit", JSONObject().put("currency", "USD").put("quantityUnit", "SHARES"))
                .put("anbm", JSONObject().put("evaluation", evaluation))
        }
        val native = spec.optJSONObject("governor")?.let { governor ->
            val decision = JSONObject().put("schemaVersion", "1.0.0").put("authority", "SHADOW_ONLY")
                .put("paperAuthorityGranted", false).put("liveAuthorityGranted", false).put("checkpointUtc", checkpoint)
                .put("state", governor.getString("state")).put("reasonCodes", governor.getJSONArray("reasonCodes"))
                .put("permittedQuantity", JSONObject.NULL)
            val council = JSONObject().put("schemaVersion", "1.0.0").put("authority", "ZERO_DECISION_AUTHORITY").put("checkpointUtc", checkpoint)
            JSONObject().put("governorDecisionJson", decision.toString()).put("councilEvidenceJson", council.toString())
        }
        run.put("analyticalOutput", analytical ?: JSONObject.NULL).put("nativeOutput", native ?: JSONObject.NULL)
        val canonical = run.toString()
        return Run("npr3_" + sha256(canonical), canonical, run)
    }

    private fun runs(symbol: String, bars: List<Bar>) = JSONArray(file(symbol, "runs.json")).objects().map { run(symbol, it, bars) }

    fun view(symbol: String, now: Instant): JSONObject {
        val wire = JSONObject().put("representationVersion", "1.0.0").put("symbol", symbol)
        val bars = bars(symbol)?.takeIf { it.isNotEmpty() }
            ?: return wire.put("market", JSONObject.NULL).put("marketReasonCodes", JSONArray(listOf("MARKET_DATA_UNAVAILABLE")))
                .put("report", JSONObject.NULL).put("reportReasonCodes", JSONArray(listOf("REPORT_NOT_FOUND")))
                .put("comprehensiveReport", JSONObject.NULL)
                .put("comprehensiveReportReasonCodes", JSONArray(listOf("COMPREHENSIVE_REPORT_UNAVAILABLE")))
        val vwaps = vwaps(bars)
        val points = bars.mapIndexed { index, bar ->
            JSONObject().put("startUtc", bar.start.toString()).put("endUtc", bar.end.toString())
                .put("open", bar.open.toPlainString()).put("high", bar.high.toPlainString()).put("low", bar.low.toPlainString())
                .put("close", bar.close.toPlainString()).put("volume", bar.volume.toString()).put("cumulativeVwap", vwaps[index].toPlainString())
        }
        wire.put("market", JSONObject().put("symbol", symbol).put("representationVersion", "1.0.0").put("availability", "AVAILABLE")
            .put("source", "RETAINED_PROVIDER_FINAL_BARS").put("interval", "1m")
            .put("sessionDate", bars.first().start.toString().take(10)).put("capturedThroughUtc", bars.last().end.toString())
            .put("reasonCodes", JSONArray()).put("points", JSONArray(points)))
        val runs = runs(symbol, bars)
        val report = JSONObject(file(symbol, "report.json"))
        wire.put("report", JSONObject().put("symbol", symbol).put("representationVersion", "1.0.0")
            .put("state", if (runs.isEmpty()) "NOT_FOUND" else "FOUND").put("reasonCodes", report.getJSONArray("reasonCodes"))
            .put("runs", JSONArray(runs.map { JSONObject().put("runId", it.id).put("canonicalJson", it.canonical) })))
        val sections = report.getJSONArray("sections").objects().map { section ->
            val records = section.getJSONArray("records").objects().mapIndexed { index, record ->
                val run = runs[record.getInt("run")]
                JSONObject().put("recordId", "rec_" + sha256("${run.id}:${section.getString("id")}:$index").take(24))
                    .put("sourceRunId", run.id).put("sourceKind", record.getString("sourceKind"))
                    .put("checkpointUtc", run.json.getString("checkpointUtc")).put("evaluatedAtUtc", run.json.getString("evaluatedAtUtc"))
                    .put("data", recordData(run.json, record, bars))
            }
            JSONObject().put("id", section["id"]).put("label", section["label"]).put("state", section["state"])
                .put("reasonCodes", section.getJSONArray("reasonCodes")).put("records", JSONArray(records))
        }
        return wire.put("comprehensiveReport", JSONObject().put("representationVersion", "1.0.0").put("symbol", symbol)
            .put("generatedAtUtc", now.truncatedTo(ChronoUnit.SECONDS).toString()).put("authority", report.getString("authority"))
            .put("sections", JSONArray(sections)))
    }

    /** A record's data: the run's ANBM evaluation, its governor decision, or the bar measurements at its checkpoint. */
    private fun recordData(run: JSONObject, record: JSONObject, bars: List<Bar>): JSONObject = when (record.optString("from")) {
        "anbm" -> run.optJSONObject("analyticalOutput")?.getJSONObject("anbm")?.getJSONObject("evaluation") ?: JSONObject()
        "governor" -> run.optJSONObject("nativeOutput")?.let { JSONObject(it.getString("governorDecisionJson")) } ?: JSONObject()
        "measurements" -> stats(bars, Instant.parse(run.getString("checkpointUtc")))
        else -> record.optJSONObject("data") ?: JSONObject()
    }

    /** Athena's stand-in answer: a summary of the symbol's session and latest run, and the question. Returns (text, asOf). */
    fun brief(symbol: String, question: String, now: Instant): Pair<String, String> {
        val asked = "You asked: \"${question.take(200)}\"."
        val bars = bars(symbol)?.takeIf { it.isNotEmpty() }
            ?: return "$symbol has no retained session data, so there is nothing to explain yet. $asked" to now.truncatedTo(ChronoUnit.SECONDS).toString()
        val first = bars.first()
        val last = bars.last()
        val change = (last.close - first.open) * BigDecimal(100) / first.open
        val latest = runs(symbol, bars).maxByOrNull { Instant.parse(it.json.getString("evaluatedAtUtc")) }?.json
        val text = "On ${first.start.toString().take(10)} $symbol went from ${first.open} to ${last.close} " +
            "(${change.setScale(2, RoundingMode.HALF_UP).toPlainString()}%) over ${bars.size} one-minute bars, " +
            "between ${bars.minOf { it.low }} and ${bars.maxOf { it.high }}, with a session VWAP of ${vwaps(bars).last()}. " +
            (latest?.let { "The latest recorded run (${it.getString("evaluatedAtUtc")}) reads ${it.getString("analysis")}, " +
                "reasons ${it.getJSONArray("reasonCodes").strings().joinToString()}. " } ?: "No runs are recorded for it. ") +
            "$asked This is recorded evidence, not an entry signal."
        return text to last.end.toString()
    }

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
