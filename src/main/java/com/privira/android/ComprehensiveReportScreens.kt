/*
 * Turns a report JSON object into Android views through the injected Ui callbacks, one tab per
 * call. render reads the report's sections array and, depending on the tab name, adds headings,
 * fields, paragraphs, expandable panels and export actions. The private helpers section,
 * recordFields, nativeSummary and reasons are the shared building blocks it calls. Sections reach
 * the three topic tabs by matching their id against fixed sets, and records are ordered by parsing
 * checkpointUtc with Instant.parse. A missing key that a tab reads with a get call, or a timestamp
 * that cannot be parsed, throws instead of being skipped.
 */
package com.privira.android

import android.widget.LinearLayout
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders the tabs of the full Quant V3 report. Each tab shows a
 * task-focused view of the report's sections and their recorded runs.
 */
class ComprehensiveReportScreens(private val ui: Ui) {
    /**
     * The screens only describe content through these callbacks, and the host decides how it
     * looks. expand receives a lambda that fills the panel body, and export receives the JSON to
     * write, with share choosing between exporting and sharing.
     */
    interface Ui {
        fun heading(parent: LinearLayout, title: String)
        fun paragraph(parent: LinearLayout, value: String)
        fun field(parent: LinearLayout, title: String, value: String)
        fun details(parent: LinearLayout, value: Any)
        fun export(value: JSONObject, share: Boolean)
        fun action(parent: LinearLayout, title: String, click: () -> Unit)
        fun expand(
            parent: LinearLayout,
            title: String,
            subtitle: String,
            content: (LinearLayout) -> Unit
        )
    }

    companion object {
        /**
         * render matches on these exact strings. "Chart" adds nothing of its own, and any string
         * not handled in render gets only the closing disclaimer.
         */
        val tabs = listOf(
            "Overview",
            "Strategies",
            "Calculations",
            "Risk & Decisions",
            "Saved runs",
            "Evidence",
            "Chart"
        )
    }

    /**
     * These are the section ids shown on the Strategies tab, and the next two sets serve
     * Calculations and Risk & Decisions. A section whose id is in none of the sets appears only on
     * Overview, Saved runs and Evidence.
     */
    private val strategies = setOf("anbm", "orbBase", "orbStocksInPlay")
    private val calculations = setOf(
        "measurements",
        "marketState",
        "scenario",
        "orchestration",
        "model"
    )
    private val decisions = setOf(
        "risk",
        "portfolio",
        "execution",
        "decisionPacket",
        "council",
        "governor"
    )

    /**
     * Views are appended to parent, and nothing here removes existing children. The sections array
     * is parsed before the tab is checked, so a report without it throws even for Chart.
     */
    fun render(parent: LinearLayout, report: JSONObject, tab: String) {
        val sections = report.getJSONArray("sections").objects()
        when (tab) {
            "Overview" -> {
                ui.heading(parent, "Report coverage")
                ui.paragraph(
                    parent,
                    "Recorded evidence, not an entry signal. Availability describes the report; native results may still be unavailable or blocked."
                )
                ui.field(parent, "Report assembled (UTC)", report.getString("generatedAtUtc"))
                ui.paragraph(
                    parent,
                    "Recent recorded runs · up to 8 per source. This is not a complete historical archive. Each record has its own source timing; these are not one synchronized decision."
                )
                sections.forEach { section ->
                    ui.heading(parent, section.getString("label"))
                    ui.paragraph(
                        parent,
                        "${section.availability()} · ${section.getJSONArray("records").length()} records"
                    )
                    reasons(parent, section.getJSONArray("reasonCodes"))
                    val records = section.getJSONArray("records").objects()
                    // The latest record is chosen by parsed instant rather than string order. If
                    // there are no records the let block is skipped. If two records tie,
                    // maxByOrNull keeps the first one.
                    records.maxByOrNull { Instant.parse(it.getString("checkpointUtc")) }
                        ?.let { latest ->
                            ui.field(
                                parent,
                                "Latest source checkpoint (UTC)",
                                latest.getString("checkpointUtc")
                            )
                            nativeSummary(parent, latest.getJSONObject("data"), compact = true)
                        }
                }
            }
            "Saved runs" -> {
                ui.heading(parent, "Saved Quant V3 records")
                ui.paragraph(
                    parent,
                    "Recent recorded runs · up to 8 per source, not a complete archive. Records are grouped by result section. A source run can appear in multiple sections."
                )
                // Sections with no records are left out here, unlike the Evidence tab, which gives
                // every section a panel.
                sections
                    .filter { it.getJSONArray("records").length() > 0 }
                    .forEach { section(parent, report, it, summary = false) }
                if (sections.none { it.getJSONArray("records").length() > 0 }) {
                    ui.paragraph(
                        parent,
                        "No recorded results supplied. See Overview for each section's reason."
                    )
                }
            }
            "Evidence" -> {
                ui.heading(parent, "Report evidence")
                ui.field(parent, "Representation version", report.getString("representationVersion"))
                ui.field(parent, "Report assembled (UTC)", report.getString("generatedAtUtc"))
                ui.field(parent, "Authority", report.getString("authority"))
                ui.action(parent, "Export report JSON") { ui.export(report, false) }
                ui.action(parent, "Share report JSON") { ui.export(report, true) }
                ui.paragraph(
                    parent,
                    "Files retain all exact values, nulls, reason codes, record hashes and source identities. Expand a section to inspect its records."
                )
                sections.forEach { section ->
                    ui.expand(
                        parent,
                        section.getString("label"),
                        "${section.availability()} · ${section.getString("id")}"
                    ) { body ->
                        section(body, report, section, summary = false)
                    }
                }
                ui.expand(
                    parent,
                    "Complete report fields",
                    "All supplied properties"
                ) { body -> ui.details(body, report) }
            }
            "Strategies", "Calculations", "Risk & Decisions" -> {
                // Both "Risk & Decisions" and anything else reaching this branch fall to the else
                // case and use the decisions set.
                val included = when (tab) {
                    "Strategies" -> strategies
                    "Calculations" -> calculations
                    else -> decisions
                }
                ui.heading(parent, tab)
                ui.paragraph(
                    parent,
                    "Exact recorded values. Open a record for every supplied field and its source identity."
                )
                sections
                    .filter { it.getString("id") in included }
                    .forEach { section(parent, report, it, summary = true) }
            }
            "Chart" -> Unit
        }
        ui.paragraph(
            parent,
            "Analytical evidence only. Unavailable values are not zero. No paper, live, order or broker authority is granted."
        )
    }

    private fun section(
        parent: LinearLayout,
        report: JSONObject,
        section: JSONObject,
        summary: Boolean
    ) {
        ui.heading(parent, section.getString("label"))
        ui.field(parent, "Report availability", section.availability())
        reasons(parent, section.getJSONArray("reasonCodes"))
        // Records are sorted newest first, so index 0 is the latest. In summary mode only that
        // record gets the inline native summary, and the panel titles number records from 1 in
        // this order.
        val records = section.getJSONArray("records")
            .objects()
            .sortedByDescending { Instant.parse(it.getString("checkpointUtc")) }
        records.forEachIndexed { index, record ->
            if (summary && index == 0) {
                ui.field(parent, "Source checkpoint (UTC)", record.getString("checkpointUtc"))
                // The get operator throws if the key is absent. The key must therefore be present,
                // but it may hold JSON null, which value() shows as unavailable.
                ui.field(parent, "Evaluated (UTC)", record["evaluatedAtUtc"].value())
                nativeSummary(parent, record.getJSONObject("data"), compact = false)
            }
            ui.expand(
                parent,
                "Record ${index + 1} · ${section.getString("label")} · ${record.getString("checkpointUtc")}",
                "${record.getString("sourceRunId")} · View exact fields"
            ) { body -> recordFields(body, record, report, section) }
        }
    }

    private fun recordFields(
        parent: LinearLayout,
        record: JSONObject,
        report: JSONObject,
        section: JSONObject
    ) {
        ui.field(parent, "Record identity", record.getString("recordId"))
        ui.field(parent, "Source run identity", record.getString("sourceRunId"))
        ui.field(parent, "Source kind", record.getString("sourceKind"))
        ui.field(parent, "Source checkpoint (UTC)", record.getString("checkpointUtc"))
        ui.field(parent, "Evaluated (UTC)", record["evaluatedAtUtc"].value())
        ui.details(parent, record.getJSONObject("data"))
        // Because this is a lambda, the export object is rebuilt on every button press. Both
        // authority flags are written as false regardless of the report. The report keys read here
        // with get, including symbol, must exist or the press throws.
        val export = {
            JSONObject()
                .put("representationVersion", report["representationVersion"])
                .put("symbol", report["symbol"])
                .put("generatedAtUtc", report["generatedAtUtc"])
                .put("authority", report["authority"])
                .put("paperAuthorityGranted", false)
                .put("liveAuthorityGranted", false)
                .put("sectionId", section["id"])
                .put("sectionState", section["state"])
                .put("sectionReasonCodes", section.getJSONArray("reasonCodes"))
                .put("record", record)
        }
        ui.action(parent, "Export record JSON") { ui.export(export(), false) }
        ui.action(parent, "Share record JSON") { ui.export(export(), true) }
    }

    /**
     * Only keys that are present in data are shown, always in the fixed order of the list. The
     * compact form is used for the Overview's latest record. The full form also lists the object's
     * reason codes and then recurses into a nested evaluation object, whose fields follow the
     * parent's.
     */
    private fun nativeSummary(parent: LinearLayout, data: JSONObject, compact: Boolean) {
        val fields = if (compact) {
            listOf("state", "status", "analysis", "action")
        } else {
            listOf(
                "state", "status", "analysis", "variant", "action",
                "nextPositionState", "entryTriggerPrice", "referenceStopPrice",
                "upperBand", "lowerBand", "canonicalVwap", "sigma",
                "sigmaUnit", "authority"
            )
        }
        fields.filter { data.has(it) }.forEach { name ->
            val label = if (name == "state" || name == "status") "Native ${label(name).lowercase(Locale.US)}" else label(name)
            ui.field(parent, label, data[name].value())
        }
        if (!compact) data.optJSONArray("reasonCodes")?.let { reasons(parent, it) }
        if (!compact) data.optJSONObject("evaluation")?.let { nativeSummary(parent, it, compact = false) }
    }

    /**
     * Each code is shown as a readable label with the raw code on the next line. For example,
     * "DATA_MISSING" produces "Data missing" followed by "DATA_MISSING".
     */
    private fun reasons(parent: LinearLayout, array: JSONArray) {
        for (index in 0 until array.length()) {
            ui.paragraph(parent, "${label(array.getString(index))}\n${array.getString(index)}")
        }
    }

    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).map { getJSONObject(it) }

    /**
     * Both Kotlin null and JSONObject.NULL count as unavailable, so a missing value is never shown
     * as zero. Any other value prints via toString.
     */
    private fun Any?.value(): String =
        if (this == null || this == JSONObject.NULL) "Unavailable (not supplied)" else toString()

    /**
     * Only the exact state "AVAILABLE" maps to "Recorded", and every other state is humanized by
     * label.
     */
    private fun JSONObject.availability(): String =
        if (getString("state") == "AVAILABLE") "Recorded" else label(getString("state"))

    /**
     * The regex splits camelCase and underscores become spaces, then the whole string is
     * lowercased with the first letter capitalized. For example, "decisionPacket" becomes
     * "decision Packet" and then "Decision packet". "RISK_BLOCKED" has no lower-to-upper pair, so
     * it becomes "RISK BLOCKED" and then "Risk blocked".
     */
    private fun label(value: String): String =
        value.replace(Regex("([a-z])([A-Z])"), "$1 $2")
            .replace('_', ' ')
            .lowercase(Locale.US)
            .replaceFirstChar { it.titlecase(Locale.US) }
}
