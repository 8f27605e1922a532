package org.lorvavex.app.calls

/**
 * Разрешено ли прямое соединение с [userId]; решает [WebRtcCore.directAllowed].
 */
internal suspend fun GroupCallMedia.directAllowed(userId: String): Boolean = WebRtcCore.directAllowed(api, userId)
