/*
 * Defines the closed set of events that a socket connection is parsed into, with one subtype per
 * server notification and its payload fields. Because the interface is sealed, a when over
 * SocketEvent can cover every case without an else branch. Events without a payload are data
 * objects, so a single instance stands for each.
 */
package org.lorvavex.app.data

import kotlinx.serialization.json.JsonObject

/** Разобранные события сокета. */
sealed interface SocketEvent {
    /**
     * The payload type is written fully qualified because the nested Message subtype below would
     * otherwise shadow the data-layer Message inside this interface.
     */
    data class NewMessage(val message: org.lorvavex.app.data.Message) : SocketEvent
    /**
     * NewMessage, NewComment and NewService hold the same Message type, so only the subtype tells
     * a consumer which kind arrived.
     */
    data class NewComment(val message: org.lorvavex.app.data.Message) : SocketEvent
    data class NewService(val message: org.lorvavex.app.data.Message) : SocketEvent
    data class MessageDeleted(val chatId: String, val messageId: String) : SocketEvent
    /**
     * Batch form of MessageDeleted: one chat and many message ids.
     */
    data class MessagesDeleted(val chatId: String, val messageIds: List<String>) : SocketEvent
    data class MessagesRead(val chatId: String, val userId: String) : SocketEvent
    data class MessageEdited(val message: org.lorvavex.app.data.Message) : SocketEvent
    data class ReactionChanged(
        val chatId: String, val messageId: String,
        val emoji: String, val userId: String, val added: Boolean,
    ) : SocketEvent
    data class PrivacyChanged(val key: String, val rule: PrivacyRule?) : SocketEvent
    /**
     * Data class equality compares all fields, defaults included, so SettingsChanged("k") equals
     * SettingsChanged("k", null, 0).
     */
    data class SettingsChanged(val key: String, val value: JsonObject? = null, val version: Int = 0) : SocketEvent
    data class PostViews(val chatId: String, val messageId: String, val views: Int) : SocketEvent
    data class PostComments(val chatId: String, val messageId: String, val count: Int) : SocketEvent
    data class Presence(val userId: String, val online: Boolean) : SocketEvent
    data class Typing(val chatId: String, val userId: String, val active: Boolean) : SocketEvent
    data class ChatMuted(val chatId: String, val isMuted: Boolean, val mutedUntil: String? = null) : SocketEvent
    data object ChatsUnmuted : SocketEvent
    data class CommentAlert(
        val chatId: String, val postId: String,
        val title: String? = null, val body: String? = null, val channel: String? = null,
    ) : SocketEvent
    data class PinChanged(val chatId: String, val messageId: String, val pinned: Boolean, val message: org.lorvavex.app.data.Message? = null) : SocketEvent
    data class FriendsChanged(val kind: FriendChange, val userId: String? = null) : SocketEvent
    /**
     * failed defaults to null, so an error event can be built without an outgoing item attached.
     */
    data class ServerError(val message: String, val code: String? = null, val failed: Outgoing? = null) : SocketEvent
    data class PollUpdated(val messageId: String, val poll: Poll) : SocketEvent
    data class ChatChanged(val chatId: String) : SocketEvent
    /** Черновики очищены. */
    data object DraftsCleared : SocketEvent
    /**
     * name, avatar, about and publicName are nullable but have no defaults, so every construction
     * must pass them; only the two flags may be omitted.
     */
    data class ChatUpdated(
        val chatId: String,
        val name: String?, val avatar: String?, val about: String?,
        val publicName: String?, val joinByRequest: Boolean? = null,
        val protectContent: Boolean? = null,
    ) : SocketEvent
    data class ChatDeleted(val chatId: String, val reason: String?) : SocketEvent
    data class BotAnswer(val answer: BotCallbackAnswer) : SocketEvent
    data class InviteLinksChanged(val chatId: String) : SocketEvent
    data class InviteLinkUsed(val chatId: String, val inviteId: String, val uses: Int) : SocketEvent
    data class JoinRequestsChanged(val chatId: String, val pending: Int) : SocketEvent
    data class JoinRequestDecided(val chatId: String, val approved: Boolean) : SocketEvent
    /** Сообщение, пришедшее в сокет (ловят только [PayoutNotice]). */
    data class Message(val message: org.lorvavex.app.data.Message) : SocketEvent
    /** Своё сообщение, подтверждённое сервером. */
    data class MessageSent(val message: org.lorvavex.app.data.Message) : SocketEvent
    /** Денежные настройки сервера. */
    data class Config(val config: JsonObject) : SocketEvent
    /** Баланс счёта. */
    data class Balance(val balance: Long) : SocketEvent
}
