/*
 * Format checks for protocol values that return false instead of throwing. A symbol is 1 to 15
 * uppercase characters with at most one dot or hyphen segment, so ABC.D passes and abc fails.
 */
package com.privira.android

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeParseException

internal object Protocol {
	fun isSymbol(value: String): Boolean =
		value.length in 1..15 && value.matches(Regex("[A-Z][A-Z0-9]*(?:[.-][A-Z0-9]+)?"))

	/**
	 * The regex alone lets 30 February through, so LocalDate.parse rejects such impossible dates.
	 */
	fun isSessionDate(value: String): Boolean =
		value.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) && try {
			LocalDate.parse(value)
			true
		} catch (e: DateTimeParseException) {
			false
		}

	fun isCapsuleId(value: String): Boolean =
		value.matches(Regex("dcv_[a-f0-9]{64}"))

	/**
	 * The trailing Z is stripped before LocalDateTime parsing.
	 */
	fun isCutoff(value: String): Boolean =
		value.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,9})?Z")) &&
			try {
				LocalDateTime.parse(value.removeSuffix("Z"))
				true
			} catch (e: DateTimeParseException) {
				false
			}
}
