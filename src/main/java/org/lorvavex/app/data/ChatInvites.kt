package org.lorvavex.app.data

import kotlinx.serialization.builtins.ListSerializer

public fun inviteUrl(code: String): String = "https://chat.example/j/$code"

/**
 * Основной инвайт из списка: если у инвайтов есть признак `isPrimary` — берём помеченный `true`,
 * иначе первый бессрочный безлимитный (`expiresAt == null && maxUses == null`).
 */
public fun mainInvite(invites: List<ChatInvite>): ChatInvite? {
    // Once any invite carries the flag, only the flag decides: with none marked true this returns
    // null, even if an unlimited invite exists.
    if (invites.any { it.isPrimary != null }) {
        return invites.firstOrNull { it.isPrimary == true }
    }
    return invites.firstOrNull { it.expiresAt == null && it.maxUses == null }
}

public suspend fun Api.chatInvites(chatId: String): List<ChatInvite> =
    codec.decodeFromString(ListSerializer(ChatInvite.serializer()), raw("GET", "/chats/$chatId/invites"))

/** Создать инвайт-ссылку. */
public suspend fun Api.createChatInvite(chatId: String): ChatInvite = codec.decodeFromString(
    ChatInvite.serializer(),
    raw("POST", "/chats/$chatId/invites", "{}"),
)

/** Берём основной инвайт чата (см. [mainInvite]) или создаём новый. */
public suspend fun Api.mainChatInvite(chatId: String): ChatInvite {
    val existing = mainInvite(chatInvites(chatId))
    // Any null from mainInvite, including an empty list, sends a POST creating a new invite.
    return existing ?: createChatInvite(chatId)
}
