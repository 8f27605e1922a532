package org.lorvavex.app.data

/**
 * Outcome of one call: whether it was a video call, whether it was missed,
 * and how long it lasted.
 */
data class CallInfo(
    val isVideo: Boolean,
    val isMissed: Boolean,
    val duration: Int,
)
