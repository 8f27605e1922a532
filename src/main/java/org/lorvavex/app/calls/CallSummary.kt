package org.lorvavex.app.calls

/** A call quality summary: the media path and its worst observed network figures. */
data class CallSummary(
    val path: String? = null,
    val relayProtocol: String? = null,
    val worstRttMs: Double = 0.0,
    val medianRttMs: Double? = null,
    val worstJitterMs: Double = 0.0,
    val lossPercent: Double = 0.0,
    val relayAvailable: Boolean = false,
)
