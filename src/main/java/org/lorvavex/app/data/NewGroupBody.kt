/*
 * Serializable holder of a group name and its member id list.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class NewGroupBody(
    val name: String,
    val memberIds: List<String>,
)
