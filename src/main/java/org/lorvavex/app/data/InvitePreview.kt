/*
 * Holds details of a chat, such as member counts, visibility and any own join request, as a
 * serializable value whose defaults fill absent fields.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Only chatId has no default, so decoding fails when it is missing; other absent fields take the
 * defaults shown, for example type "group".
 */
@Serializable
data class InvitePreview(
    val chatId: String,
    val name: String? = null,
    val type: String = "group",
    val memberCount: Int = 0,
    val alreadyMember: Boolean = false,
    val subscriberCount: Int? = null,
    val avatar: String? = null,
    val banned: Boolean = false,
    val about: String? = null,
    val publicName: String? = null,
    val isPublic: Boolean = false,
    val joinRequest: Boolean = false,
    val request: OwnJoinRequest? = null,
)
