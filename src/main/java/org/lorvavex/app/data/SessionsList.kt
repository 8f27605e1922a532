package org.lorvavex.app.data

import kotlinx.serialization.Serializable

// Список сессий аккаунта; `current` — id текущей сессии.
@Serializable data class SessionsList(
    val items: List<SessionInfo> = emptyList(),
    val current: String? = null,
)
