package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.Message

/** How many of the most recent messages are scanned for media to preload. */
const val PRELOAD_MESSAGES = 30

/** Have older history to pull, and not already pulling it. */
fun mayLoadOlder(state: ChatState): Boolean =
    !state.loadingOlder && state.messages.isNotEmpty() && state.hasMoreOlder

/**
 * Addresses worth pre-fetching for [messages]: the media of the most recent
 * non-pending, non-deleted messages. A message holding only visual media
 * contributes at most four of its items.
 *
 * [resolve] turns an address into a fetchable URL (null = drop).
 */
fun preloadAddresses(messages: List<Message>, resolve: (String) -> String?): List<String> =
    messages.filter { !it.pending && !it.isDeleted }
        .takeLast(PRELOAD_MESSAGES)
        .flatMap { m ->
            val visual = m.media.all { it.type == "image" || it.type == "gif" || it.type == "video" }
            // The cap applies only when every item is visual. Six images give four, but an image
            // plus a file keeps both, and the file then yields nothing.
            val media = if (visual) m.media.take(4) else m.media
            // Only images and video thumbnails count, and null addresses are dropped.
            media.mapNotNull { item ->
                when (item.type) {
                    "image" -> item.url
                    // Videos preload their thumbnail.
                    "video" -> item.thumbnail
                    else -> null
                }
            }
        }
        .mapNotNull(resolve)
        // Only absolute web addresses are prefetch candidates.
        .filter { it.startsWith("https://", true) || it.startsWith("http://", true) }
        .distinct()

/**
 * Id of the first message [myId] has not read yet: someone else's, sent and not a service notice,
 * with no read mark of [myId]. A channel admin's posts are the channel's own, so an admin has
 * none. Null when everything is read.
 */
fun firstUnreadIn(messages: List<Message>, myId: String?, amChannelAdmin: Boolean): String? {
    if (myId == null || amChannelAdmin) return null
    return messages.firstOrNull { m ->
        m.senderId != myId && !m.pending && !m.isService && m.readBy.none { it.userId == myId }
    }?.id
}

/** Whether an edit to [text] (already trimmed) changes the message's [old] text. */
fun editChangesText(old: String?, text: String): Boolean = old.orEmpty().trim() != text
