/*
 * Serializable webhook status record; absent fields decode to defaults such as state "unconfirmed"
 * and zero pending.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BotWebhookInfo(
    val host: String? = null,
    val state: String = "unconfirmed",
    val lastErrorAt: String? = null,
    val lastErrorMessage: String? = null,
    val pending: Int = 0
)
