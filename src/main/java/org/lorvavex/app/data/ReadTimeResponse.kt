/*
 * Serializable read status; omitted fields decode as unread with a null readAt.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReadTimeResponse(
    val read: Boolean = false,
    val readAt: String? = null
)
