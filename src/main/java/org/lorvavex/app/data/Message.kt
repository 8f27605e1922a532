package org.lorvavex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * Wire model for a chat message. Fields missing from the payload decode to their defaults, and
 * `pending` is never read from it, so a decoded message always starts not pending. keepingCountsOf
 * is called on the fresher copy: it takes the old `_count` only when the fresh one has none, so
 * any counts that are shipped win even if lower. withComments and withViews clamp negatives, so
 * withViews(-2) stores 0. isService checks only `type`, never `service`.
 */
@Serializable
data class Message(
    val id: String,
    val chatId: String,
    val senderId: String,
    val content: String? = null,
    val type: String = "text",
    val replyToId: String? = null,
    val quote: String? = null,
    val forwardedFromId: String? = null,
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    val scheduledAt: String? = null,
    val createdAt: String,
    val updatedAt: String? = null,
    val sender: MessageSender? = null,
    val replyTo: ReplyPreview? = null,
    val forwardedFrom: UserBasic? = null,
    val forwardedFromName: String? = null,
    val media: List<MediaItem> = emptyList(),
    val reactions: List<Reaction> = emptyList(),
    val readBy: List<ReadMark> = emptyList(),
    val location: MessageLocation? = null,
    val checklist: Checklist? = null,
    val poll: Poll? = null,
    val clientId: String? = null,
    val anonymous: Boolean = false,
    @SerialName("_count") val counts: MessageCounts? = null,
    // Non-null when this message is a channel-thread comment.
    val threadParentId: String? = null,
    // Local-only state, never serialized: the message was staged locally
    // and its send is still in flight.
    @Transient val pending: Boolean = false,
    // All optional — null/false when absent from the payload.
    val markup: JsonElement? = null,
    val botNotice: String? = null,
    val viaBot: org.lorvavex.app.data.ViaBot? = null,
    val protectContent: Boolean = false,
    val editedAt: String? = null,
    val silent: Boolean = false,
    // Kind of service notice (see [isService]).
    val service: String? = null,
) {
    /** True for service notices (type "service"). */
    val isService: Boolean get() = type == "service"

    /** Channel discussion-thread comment (see [threadParentId]). */
    val isComment: Boolean get() = threadParentId != null

    /** Channel view count (readBy marks). */
    val viewCount: Int get() = counts?.readBy ?: 0

    /** Comments on this channel post. */
    val commentCount: Int get() = counts?.comments ?: 0

    /** Copy with the comment counter set to [count].
     *  Creates the counter object when absent. */
    fun withComments(count: Int): Message =
        copy(counts = (counts ?: org.lorvavex.app.data.MessageCounts()).copy(comments = count.coerceAtLeast(0)))

    /** Copy with the view counter set to [count]. */
    fun withViews(count: Int): Message =
        copy(counts = (counts ?: org.lorvavex.app.data.MessageCounts()).copy(readBy = count.coerceAtLeast(0)))

    /**
     * Fold a fresher copy of this message into our local one WITHOUT
     * dropping `_count` when the update doesn't ship it.
     */
    fun keepingCountsOf(old: Message): Message =
        if (counts == null && old.counts != null) copy(counts = old.counts) else this
}
