/*
 * Turns a market JSON payload into an entry readiness value through EntryStatus.from, judged
 * against a caller-supplied clock. Historical or last-recorded payloads become SAVED. Every other
 * payload goes through a chain of early returns that check connection, source, field types,
 * allowed state and source pairs, and timestamp freshness, and the first failure produces NO_DATA.
 * READY and FORMING must also pass positiveEvidenceIsCurrent. The two label properties turn the
 * resulting state into short display text and spoken text.
 */
package com.privira.android

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONObject

// Entry readiness read from a market payload; anything that fails validation becomes NO_DATA.
data class EntryStatus(
    val state: String,
    val reason: String,
    val asOf: Instant? = null,
    val expiresAt: Instant? = null,
    val sizeLimited: Boolean = false,
    val strategyId: String? = null,
    val nativeV3: Boolean = false,
) {
    /**
     * nativeV3 overrides every other state here, and a size-limited READY is marked with an
     * asterisk.
     */
    val label: String
        get() = when {
            nativeV3 -> if (state == "UNAVAILABLE") "UNAVAILABLE" else "V3 evidence"
            state == "NO_DATA" -> "NO DATA"
            state == "READY" && sizeLimited -> "READY*"
            else -> state
        }

    val accessibleLabel: String
        get() = when {
            // Underscores become spaces, so a nativeV3 state of NO_DATA reads "Quant V3: NO DATA".
            nativeV3 -> "Quant V3: ${state.replace('_', ' ')}"
            state == "READY" && sizeLimited -> "Ready with a size limit"
            state == "NO_DATA" -> "No current entry data"
            // Other states are lowercased and then capitalized, so WAIT reads "Wait" and an
            // unlimited READY reads "Ready".
            state == "SAVED" -> "Saved assessment, not a current entry signal"
            else -> state.lowercase().replaceFirstChar { it.uppercase() }
        }

    companion object {
        /**
         * Non-string values and strings that Instant.parse rejects both give null, so callers
         * cannot tell a missing timestamp from a malformed one.
         */
        private fun instant(value: Any?): Instant? {
            val text = value as? String ?: return null
            return runCatching { Instant.parse(text) }.getOrNull()
        }

        /**
         * Every rejection in from ends here as NO_DATA, with this message unless a caller passes
         * another.
         */
        private fun unavailable(
            reason: String = "Current entry data is unavailable. Refresh to check again."
        ): EntryStatus = EntryStatus("NO_DATA", reason)

        /**
         * Returns the number only when it is finite and integral. NaN fails the MAX_VALUE
         * comparison and infinities exceed it, so 3 gives 3.0 and 2.5 gives null.
         */
        private fun whole(value: Any?): Double? {
            val number = value as? Number ?: return null
            val decimal = number.toDouble()
            return decimal.takeIf { abs(it) <= Double.MAX_VALUE && decimal == floor(decimal) }
        }

        private fun identifier(value: Any?): Boolean {
            val text = value as? String ?: return false
            // Accepts 1 to 256 characters that are not all blank and contain no control characters
            // below 32 or DEL (127).
            return text.isNotBlank() && text.length <= 256 && text.none { it.code < 32 || it.code == 127 }
        }

        private fun positiveEvidenceIsCurrent(market: JSONObject, asOf: Instant, expiry: Instant, now: Instant): Boolean {
            val context = market.optJSONObject("assessmentContext") ?: return false
            val quality = market.optJSONObject("dataQuality") ?: return false
            val informationCutoff = instant(context.opt("informationCutoffUtc")) ?: return false
            val observedAsOf = instant(context.opt("observedAsOfUtc")) ?: return false
            val expectedBars = whole(quality.opt("expectedBars")) ?: return false
            // The expected session date is today's date in the New York time zone, so near
            // midnight it can differ from the UTC date.
            val expectedSessionDate = now.atZone(ZoneId.of("America/New_York")).toLocalDate().toString()
            return identifier(market.opt("symbol")) &&
                identifier(market.opt("snapshotId")) &&
                context.has("marketState") &&
                context.isNull("marketState") &&
                context.opt("sessionDate") == expectedSessionDate &&
                quality.opt("state") == "VALID" &&
                expectedBars > 0.0 &&
                whole(quality.opt("missingBars")) == 0.0 &&
                whole(quality.opt("finalBars")) == expectedBars &&
                informationCutoff == asOf &&
                informationCutoff <= now &&
                informationCutoff > now.minusSeconds(120) &&
                observedAsOf <= now &&
                observedAsOf > now.minusSeconds(120) &&
                expiry <= minOf(informationCutoff, observedAsOf).plusSeconds(120)
        }

        fun from(market: JSONObject?, now: Instant): EntryStatus {
            val context = market?.optJSONObject("assessmentContext")
            // This runs before the null check. With a null market, context is null and neither
            // comparison matches, so control falls through to the unavailable branch. The SAVED
            // time prefers the information cutoff and falls back to the observed time.
            if (market?.opt("historical") == true || context?.opt("source") == "LAST_RECORDED") {
                return EntryStatus(
                    "SAVED",
                    "Saved assessment; this is not a current entry signal.",
                    instant(context?.opt("informationCutoffUtc"))
                        ?: instant(context?.opt("observedAsOfUtc")))
            }
            if (
                market == null ||
                market.opt("historical") != false ||
                market.opt("availability") != "CONNECTED" ||
                context?.opt("source") != "CURRENT" ||
                !(market.opt("loadError") == null || market.opt("loadError") == JSONObject.NULL || market.opt("loadError") == "")
            ) {
                return unavailable()
            }
            val status = market.optJSONObject("entryStatus") ?: return unavailable()
            val state = status.opt("state") as? String ?: return unavailable()
            val source = status.opt("source") as? String ?: return unavailable()
            // The reason is trimmed before its length is checked, so whitespace-only or
            // over-600-character reasons are rejected.
            val reason = (status.opt("reason") as? String)
                ?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 600 }
                ?: return unavailable()
            val sizeLimited = status.opt("sizeLimited") as? Boolean ?: return unavailable()
            if (state !in setOf("READY", "FORMING", "WAIT", "NO_DATA") || status.opt("side") != "LONG") return unavailable()
            // sizeLimited may only be true together with READY.
            if (source !in setOf("VERIFIED_GOVERNOR", "STRATEGY", "UNAVAILABLE") || (sizeLimited && state != "READY")) return unavailable()
            val asOf = instant(status.opt("asOf"))
            val expiresAt = instant(status.opt("expiresAt"))
            // isNull is true for a missing key or JSON null, so a timestamp may be omitted but not
            // malformed, and asOf may not lie in the future.
            if ((!status.isNull("asOf") && asOf == null) || (!status.isNull("expiresAt") && expiresAt == null) || (asOf != null && asOf > now)) {
                return unavailable()
            }
            // An expiry must be later than both now and asOf, and it needs an asOf to compare
            // against.
            if (expiresAt != null && (expiresAt <= now || asOf == null || expiresAt <= asOf)) {
                return unavailable("This entry assessment has expired. Refresh to check the latest data.")
            }
            // Positive states need both timestamps, an asOf no more than 120 seconds old and a
            // lifespan of at most 120 seconds. An asOf at 11:59:00 with now at 12:00:00 and expiry
            // at 12:00:30 passes these bounds.
            if (state in setOf("READY", "FORMING") && (
                    asOf == null ||
                        expiresAt == null ||
                        asOf < now.minusSeconds(120) ||
                        expiresAt > asOf.plusSeconds(120) ||
                        !positiveEvidenceIsCurrent(market, asOf, expiresAt, now)
                    )) {
                return unavailable()
            }
            if (state == "READY") {
                // READY needs the VERIFIED_GOVERNOR source and a decisionId that
                // Protocol.isCapsuleId accepts.
                if (source != "VERIFIED_GOVERNOR") return unavailable()
                val decisionId = status.opt("decisionId") as? String
                if (decisionId == null || !Protocol.isCapsuleId(decisionId)) return unavailable()
            }
            // FORMING needs the STRATEGY source, while WAIT and NO_DATA accept any of the three
            // allowed sources.
            if (state == "FORMING" && source != "STRATEGY") return unavailable()
            // An overlong strategyId becomes null instead of rejecting the status.
            val strategyId = (status.opt("strategyId") as? String)?.takeIf { it.length <= 120 }
            // nativeV3 is left at its default false here.
            return EntryStatus(
                state = state,
                reason = reason,
                asOf = asOf,
                expiresAt = expiresAt,
                sizeLimited = sizeLimited,
                strategyId = strategyId
            )
        }
    }
}
