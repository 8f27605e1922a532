package org.lorvavex.app.calls

/**
 * Asks [CallMedia.directAllowed] whether a direct connection to the peer is allowed.
 *
 * Internal implementation detail of [CallMedia]; do not call or construct from outside `calls/`.
 */
internal suspend fun prepareDirect(media: CallMedia, targetUserId: String): WebRtcCore.DirectAnswer =
    media.directAllowed(targetUserId)
