/*
 * Suspend predicate matching only a MessageEdited socket event whose message id equals the given
 * id.
 */
package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.SocketEvent

private class MessageEditedPredicate(
    private val messageId: String
) : suspend (SocketEvent) -> Boolean {
    override suspend fun invoke(event: SocketEvent): Boolean {
        return event is SocketEvent.MessageEdited && event.message.id == messageId
    }
}
