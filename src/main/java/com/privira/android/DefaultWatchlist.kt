package com.privira.android

import java.util.concurrent.CancellationException

/**
 * First-sign-in market watchlist seeding.
 *
 * The progress string is a comma list of symbols still to write, or the literal
 * "done" once everything is saved. The pending list is persisted before any
 * symbol is written and after each one succeeds, so an interrupted seed resumes
 * with only the symbols that remain. A failure refreshes the watchlist from the
 * server before it rethrows, so an add that actually succeeded is not reported
 * as a failure.
 */
internal object DefaultWatchlist {
    /**
     * Only these symbols are ever seeded; a saved list is filtered against them, so unknown
     * entries are dropped.
     */
    private val defaults = listOf("AAPL", "QQQ", "SPY")

    suspend fun seed(
        initial: Set<String>,
        readProgress: () -> String?,
        saveProgress: (String) -> Unit,
        readPins: suspend () -> Set<String>,
        addPin: suspend (String) -> Set<String>,
    ): Set<String> {
        var pins = initial
        val progress = readProgress()
        if (progress == "done") return initial
        // No saved progress but pins already exist means the account is not new, so nothing is
        // seeded.
        if (progress == null && pins.isNotEmpty()) {
            saveProgress("done")
            return initial
        }
        var pending: List<String> = if (progress == null) {
            defaults
        } else {
            // Keeps known symbols once each: "SPY,,XYZ,SPY" gives [SPY]. An empty result is
            // treated as done.
            progress.split(',').filter { it in defaults }.distinct()
        }
        if (pending.isEmpty()) {
            saveProgress("done")
            return initial
        }
        // Saved before any write so an interrupted seed resumes from exactly this list.
        saveProgress(pending.joinToString(","))
        for (symbol in pending.toList()) {
            if (symbol in pins) {
                // Already on the server; treat it as done and never re-add it.
            } else {
                try {
                    val updated = addPin(symbol)
                    if (symbol !in updated) {
                        error("The server did not save $symbol.")
                    }
                    pins = updated
                } catch (error: CancellationException) {
                    throw error
                } catch (error: SessionExpired) {
                    throw error
                } catch (error: Exception) {
                    // The add may have landed even though the call failed; it counts as done only
                    // if the server now lists it.
                    pins = readPins()
                    if (symbol !in pins) throw error
                }
            }
            pending = pending.filter { it != symbol }
            saveProgress(if (pending.isEmpty()) "done" else pending.joinToString(","))
        }
        return pins
    }
}
