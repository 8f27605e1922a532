package org.lorvavex.app.miniapp

import kotlinx.serialization.json.JsonObject

/** One bridge call: its id, method name and parameters. */
data class BridgeCall(
    val id: Long,
    val method: String,
    val params: JsonObject
)
