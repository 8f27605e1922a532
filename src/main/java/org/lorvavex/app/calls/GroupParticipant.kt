/*
 * One group-call participant, whose name is displayName unless that is blank, and username
 * otherwise.
 */
package org.lorvavex.app.calls

data class GroupParticipant(
    val userId: String,
    val displayName: String,
    val username: String,
    val avatar: String?,
) {
    val name get() = displayName.ifBlank { username }
}
