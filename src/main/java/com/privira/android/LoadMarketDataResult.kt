/*
 * Passes the wire JSON and symbol to NativeQuantV3.project, returning its result.
 */
package com.privira.android

import org.json.JSONObject

private suspend fun loadMarketDataResult(wire: JSONObject, symbol: String): JSONObject = NativeQuantV3.project(wire, symbol)
