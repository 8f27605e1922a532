package org.lorvavex.app.data

const val SOCKET_ALERTS = "comments"

// Sorts an incoming message into a comment, a service notice or a plain message.
fun incomingEvent(message: Message): SocketEvent = when {
    // Checked first, so a message flagged as both comment and service becomes NewComment.
    message.isComment -> SocketEvent.NewComment(message)
    message.isService -> SocketEvent.NewService(message)
    else -> SocketEvent.NewMessage(message)
}

// Needs a chat and a post; blank optional fields become null.
fun commentAlert(
    chatId: String?,
    postId: String?,
    title: String?,
    body: String?,
    channel: String?,
): SocketEvent.CommentAlert? {
    if (chatId.isNullOrBlank() || postId.isNullOrBlank()) return null
    return SocketEvent.CommentAlert(
        chatId,
        postId,
        title.takeUnless { it.isNullOrBlank() },
        body.takeUnless { it.isNullOrBlank() },
        channel.takeUnless { it.isNullOrBlank() },
    )
}

// Whether a failed send may be kept: never for polls, checklists or locations,
// otherwise only when it has text or attachments.
fun mayStayFailed(outgoing: Outgoing): Boolean {
    // The type check runs before the content check, so a poll with text is still never kept.
    if (outgoing.type in setOf("poll", "checklist", "location")) return false
    val text = outgoing.content
    return (text?.isNotBlank() == true) || outgoing.attachments.isNotEmpty()
}

internal fun StoredSend.toOutgoing() = Outgoing(
    clientId = clientId,
    chatId = chatId,
    type = type,
    content = content,
    replyToId = replyToId,
    quote = quote,
    attachments = media.map {
        // Positional arguments must follow Attachment's parameter order, which mirrors StoredMedia
        // in stored(). packet, refused and reason are dropped here.
        Attachment(it.url, it.type, it.filename, it.size, it.duration, it.width, it.height, it.thumbnail)
    },
    createdAt = createdAt,
    threadParentId = threadParentId,
)

/**
 * refused is derived from reason, so the two fields never disagree; the packet is kept alongside.
 */
internal fun Outgoing.stored(packet: String, reason: String?) = StoredSend(
    packet = packet,
    clientId = clientId,
    chatId = chatId,
    type = type,
    content = content,
    replyToId = replyToId,
    quote = quote,
    createdAt = createdAt,
    media = attachments.map {
        StoredMedia(it.url, it.type, it.filename, it.size, it.duration, it.width, it.height, it.thumbnail)
    },
    refused = reason != null,
    reason = reason,
    threadParentId = threadParentId,
)
