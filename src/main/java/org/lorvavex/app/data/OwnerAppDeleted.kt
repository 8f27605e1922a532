package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Result of a deleted owner app: ok flag and the card, if any. */
@Serializable
data class OwnerAppDeleted(
    val ok: Boolean = false,
    val card: BotCard? = null
)
