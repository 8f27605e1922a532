/*
 * Serializable record whose fields all have defaults, so a payload missing any key still decodes.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequestVia(
    val inviteId: String? = null,
    val name: String? = null,
    val isPrimary: Boolean = false,
    val mine: Boolean = false,
    val author: JoinRequestAuthor? = null,
)
