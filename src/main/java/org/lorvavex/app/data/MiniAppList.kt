package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** List of mini app cards. */
@Serializable
data class MiniAppList(
    val apps: List<MiniAppCard> = emptyList(),
    val next: String? = null,
)
