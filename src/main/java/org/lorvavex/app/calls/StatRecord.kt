package org.lorvavex.app.calls

/** One entry of a WebRTC stats report, as [CallPathReader] reads it. */
data class StatRecord(
    val id: String,
    val type: String,
    val members: Map<String, Any?>,
)
