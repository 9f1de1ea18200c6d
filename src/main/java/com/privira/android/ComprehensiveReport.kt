package com.privira.android

import org.json.JSONObject

/** Validates the full Quant V3 report that ComprehensiveReportScreens renders. */
internal object ComprehensiveReport {
    private fun text(value: JSONObject, key: String): String =
        value.getString(key).also { require(it.isNotBlank() && it.length <= 512) }

    /** Returns [report] unchanged, or throws on anything the report screens could not show. */
    fun validate(report: JSONObject, symbol: String): JSONObject {
        require(report.getString("representationVersion") == "1.0.0")
        require(report.getString("symbol") == symbol)
        NativeQuantV3.instant(report.getString("generatedAtUtc"))
        NativeQuantV3.code(report["authority"])
        val sections = report.getJSONArray("sections")
        require(sections.length() <= 64)
        val ids = mutableSetOf<String>()
        for (index in 0 until sections.length()) {
            val section = sections.getJSONObject(index)
            // Section ids pick the report tab, so each may appear once.
            require(ids.add(text(section, "id")))
            text(section, "label")
            NativeQuantV3.code(section["state"])
            NativeQuantV3.codes(section.getJSONArray("reasonCodes"))
            val records = section.getJSONArray("records")
            require(records.length() <= 64)
            for (position in 0 until records.length()) {
                val record = records.getJSONObject(position)
                listOf("recordId", "sourceRunId", "sourceKind").forEach { text(record, it) }
                NativeQuantV3.instant(record.getString("checkpointUtc"))
                // The evaluation time must be present, as a UTC time or an explicit null.
                if (record.get("evaluatedAtUtc") != JSONObject.NULL) {
                    NativeQuantV3.instant(record.getString("evaluatedAtUtc"))
                }
                record.getJSONObject("data")
            }
        }
        return report
    }
}
