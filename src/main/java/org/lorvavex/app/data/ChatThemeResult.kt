/*
 * Serializable pairing of a chat id with its optional theme.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Theme defaults to null, so input may omit it.
 */
@Serializable
data class ChatThemeResult(
    val chatId: String,
    val theme: String? = null
)
