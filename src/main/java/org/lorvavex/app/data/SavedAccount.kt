/*
 * Serializable account record whose avatar defaults to null when it is absent from the decoded
 * data.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedAccount(
    val id: String,
    val username: String,
    val displayName: String,
    val avatar: String? = null,
)
