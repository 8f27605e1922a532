/*
 * Wraps a message so that each invocation passes its chat id first, then its own id, to
 * onOpenMessage.
 */
package org.lorvavex.app.ui.search

import org.lorvavex.app.data.Message

private class ChatsScopeOpenMessage(
    private val onOpenMessage: (String, String) -> Unit,
    private val message: Message,
) : () -> Unit {
    override fun invoke() = onOpenMessage(message.chatId, message.id)
}
