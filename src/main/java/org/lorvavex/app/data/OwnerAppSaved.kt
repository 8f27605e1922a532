/*
 * Serializable wrapper holding an optional OwnerApp and BotCard, each null unless supplied.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OwnerAppSaved(
    val app: OwnerApp? = null,
    val card: BotCard? = null,
)
