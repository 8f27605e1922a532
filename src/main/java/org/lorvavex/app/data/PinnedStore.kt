package org.lorvavex.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory index of every chat's pinned messages (`chatId` to
 * newest-pinned-first list). [clear] empties it.
 */
class PinnedStore {
    private val _byChat = MutableStateFlow<Map<String, List<PinnedMessage>>>(emptyMap())
    val byChat: StateFlow<Map<String, List<PinnedMessage>>> = _byChat.asStateFlow()

    /**
     * Whether this chat's pinned set has been delivered — as opposed to the
     * chat genuinely having no pins ([of] returns empty in both cases).
     */
    fun known(chatId: String): Boolean = _byChat.value.containsKey(chatId)

    /** The chat's pinned messages, newest-pinned first — empty if none. */
    fun of(chatId: String): List<PinnedMessage> = _byChat.value[chatId] ?: emptyList()

    /** Seed (or refresh) the pinned lists of the given chats. */
    fun remember(chats: List<Chat>) {
        if (chats.isEmpty()) return
        _byChat.update { current ->
            val updated = current.toMutableMap()
            // Replaces the chat's whole list, overwriting any pin, unpin or edit applied locally
            // before.
            for (chat in chats) updated[chat.id] = chat.pinnedMessages
            updated
        }
    }

    /**
     * A new pin landed: put it at the FRONT (newest-pinned first). Deduped
     * by id.
     */
    fun pinned(chatId: String, message: Message) {
        // update retries the lambda if another writer wins the race, so every lambda here only
        // builds a new map and has no side effects.
        _byChat.update { current ->
            val updated = current.toMutableMap()
            // Dropping any earlier copy first makes a re-pin move the message to the front instead
            // of listing it twice.
            val existing = updated[chatId].orEmpty().filter { it.message.id != message.id }
            updated[chatId] = listOf(PinnedMessage(message.id, message)) + existing
            updated
        }
    }

    /** An unpin landed — remove the message from this chat's list. */
    fun unpinned(chatId: String, messageId: String) {
        _byChat.update { current ->
            val existing = current[chatId] ?: return@update current
            val updated = current.toMutableMap()
            updated[chatId] = existing.filter { it.message.id != messageId }
            updated
        }
    }

    /**
     * Messages were deleted — if any of them was pinned, scrub it from the
     * chat's list.
     */
    fun deleted(chatId: String, messageIds: Collection<String>) {
        _byChat.update { current ->
            val existing = current[chatId] ?: return@update current
            if (existing.none { it.message.id in messageIds }) return@update current
            val updated = current.toMutableMap()
            updated[chatId] = existing.filterNot { it.message.id in messageIds }
            updated
        }
    }

    /**
     * A message edited — refresh its content in the pinned list.
     */
    fun edited(message: Message) {
        _byChat.update { current ->
            val existing = current[message.chatId] ?: return@update current
            if (existing.none { it.message.id == message.id }) return@update current
            val updated = current.toMutableMap()
            updated[message.chatId] = existing.map {
                if (it.message.id == message.id) it.copy(message = message) else it
            }
            updated
        }
    }

    fun clear() {
        // Every chat becomes unknown again, not merely pinless.
        _byChat.value = emptyMap()
    }
}
