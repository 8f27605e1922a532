package org.lorvavex.app.design

/** One connection-quality sample. */
data class NetworkSample(
    /** Round-trip time in ms. */
    val rttMs: Double,
    /** Packet loss percentage. */
    val lossPercent: Double,
    /** Jitter in ms. */
    val jitterMs: Double,
    /** Outgoing bitrate in kbit/s, or null when unknown. */
    val outgoingKbps: Double?,
)
