/*
 * Holds one attachment message queued for a chat but not yet sent; as a data class, its upload
 * flags and progress change through copy.
 */
package org.lorvavex.app.data

data class PendingUpload(
    val clientId: String,
    val chatId: String,
    val sources: List<PreparedAttachment>,
    val sizes: List<Long>,
    val caption: String?,
    val replyToId: String?,
    val createdAt: String,
    val uploading: Boolean = false,
    val retrying: Boolean = false,
    val label: String,
    val progress: Float = 0f,
)
