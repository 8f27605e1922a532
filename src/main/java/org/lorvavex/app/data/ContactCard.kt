package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * A synced contact card: the nickname/avatar the signed-in user set for another user
 * ([subjectId]).
 */
@Serializable
data class ContactCard(
    val subjectId: String,
    val nickname: String? = null,
    val avatar: String? = null,
    val updatedAt: String? = null,
)
