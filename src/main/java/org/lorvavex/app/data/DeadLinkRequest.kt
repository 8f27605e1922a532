package org.lorvavex.app.data

/** Собственный запрос на вступление, привязанный к чату [chatId]. */
data class DeadLinkRequest(
    val chatId: String,
    val request: OwnJoinRequest,
)
