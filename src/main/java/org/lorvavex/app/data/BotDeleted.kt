/*
 * Serializable holder for an ok flag, false unless set, and an optional restoreUntil string.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BotDeleted(
    val ok: Boolean = false,
    val restoreUntil: String? = null
)
