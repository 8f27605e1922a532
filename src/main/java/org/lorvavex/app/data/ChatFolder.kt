/*
 * Holds one chat folder as a serializable value: a name, an icon and the ids of its chats.
 */
package org.lorvavex.app.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Leaving out the id gives each new instance a fresh random UUID string, while copy keeps the
 * existing id.
 */
@Serializable
data class ChatFolder(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val icon: String,
    val chatIds: List<String> = emptyList()
)
