/*
 * Describes one serializable upload record: target chat, optional caption and reply, label,
 * timestamp and attached files.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * When decoded, a missing caption, replyToId or files field takes its default, while every other
 * field is required.
 */
@Serializable
data class StoredUpload(
    val clientId: String,
    val chatId: String,
    val caption: String? = null,
    val replyToId: String? = null,
    val createdAt: String,
    val label: String,
    val files: List<StoredSource> = emptyList(),
)
