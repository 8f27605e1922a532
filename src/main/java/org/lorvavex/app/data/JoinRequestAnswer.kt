/*
 * Serializable answer to a join request, with every field optional on decode.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequestAnswer(
    val chatId: String = "",
    val joined: Boolean? = null,
    val request: OwnJoinRequest? = null,
)
