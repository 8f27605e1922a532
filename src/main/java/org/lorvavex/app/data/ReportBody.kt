/*
 * Serializable report payload with a required target and reason; the message, comment and pack ids
 * default to null.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportBody(
    val targetId: String,
    val reason: String,
    val messageId: String? = null,
    val comment: String? = null,
    val packId: String? = null,
)
