package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Состояние отключения уведомлений по отдельному чату. */
@Serializable data class MuteState(
    val isMuted: Boolean,
    // Срок отключения или null.
    val mutedUntil: String? = null,
)
