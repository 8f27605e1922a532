package org.lorvavex.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ContactCardsStore(private val api: Api) {
    /** subjectId -> card. */
    private val _cards = MutableStateFlow<Map<String, ContactCard>>(emptyMap())
    val cards: StateFlow<Map<String, ContactCard>> = _cards.asStateFlow()

    /** Fetch the full card set. Failures are ignored and leave the current cards in place. */
    suspend fun load() {
        // A successful fetch replaces the whole map, so cards missing from the response are
        // dropped; with duplicate subjectIds the last one wins.
        runCatching { api.contactCards() }.onSuccess { list ->
            _cards.value = list.associateBy { it.subjectId }
        }
    }

    /** Synced nickname for [userId], or null when none is set here. */
    fun name(userId: String): String? = _cards.value[userId]?.nickname?.takeIf { it.isNotBlank() }

    /** Synced avatar for [userId], or null when none. */
    fun avatar(userId: String): String? = _cards.value[userId]?.avatar?.takeIf { it.isNotBlank() }

    /** The label to SHOW for [userId]: the synced nickname if set, else the caller-supplied fallback. */
    fun displayName(userId: String, serverName: String): String = name(userId) ?: serverName

    /** The avatar to SHOW for [userId]: the synced avatar if set, else the server's. */
    fun avatarUrl(userId: String, serverAvatar: String?): String? = avatar(userId) ?: serverAvatar

    /** Add or replace a card. */
    fun put(card: ContactCard) {
        // Assigning a new map lets collectors of cards see the change; a card with the same
        // subjectId is replaced.
        _cards.value = _cards.value + (card.subjectId to card)
    }

    /** Drop the card for [userId]. */
    fun remove(userId: String) {
        // Removing an absent id yields an equal map, which StateFlow does not re-emit.
        _cards.value = _cards.value - userId
    }

    /** Clear all cards. */
    fun reset() {
        _cards.value = emptyMap()
    }
}
