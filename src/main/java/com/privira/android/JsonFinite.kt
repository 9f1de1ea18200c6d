/*
 * Reads a numeric field as null when absent, JSON null, non-numeric, NaN or infinite.
 */
package com.privira.android

import org.json.JSONObject

fun JSONObject.finite(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    val value = optDouble(key, Double.NaN)
    return value.takeIf { it.isFinite() }
}
