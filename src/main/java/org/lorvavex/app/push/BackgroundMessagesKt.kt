@file:JvmName("BackgroundMessagesKt")

package org.lorvavex.app.push

import org.lorvavex.app.data.SocketEvent

/** What to raise for a comment alert, or null when the UI is visible.
 *  The alert's own title and body are used when present. */
internal fun commentNotice(
    alert: SocketEvent.CommentAlert,
    uiVisible: Boolean,
    inCall: Boolean,
    fallbackTitle: String,
    fallbackBody: String,
): CommentNotice? {
    if (uiVisible) return null
    // Only a null title or body falls back to the defaults; a blank one is kept as sent.
    return CommentNotice(
        title = alert.title ?: fallbackTitle,
        body = alert.body ?: fallbackBody,
        chatId = alert.chatId,
        postId = alert.postId,
        // In a call the notice still raises, just without sound.
        channel = if (inCall) "messages_silent" else NotificationChannels.valid(alert.channel),
    )
}
