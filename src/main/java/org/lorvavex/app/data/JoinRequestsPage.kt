package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Paged list of join requests. */
@Serializable
data class JoinRequestsPage(
    val requests: List<JoinRequestItem> = emptyList(),
    val hasMore: Boolean = false,
    val total: Int = 0,
)
