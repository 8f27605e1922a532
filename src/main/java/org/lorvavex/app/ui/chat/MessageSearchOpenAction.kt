package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.Message

/**
 * Opens the chat of a search hit: requests a jump to the message through [ChatJump], then
 * navigates to its chat.
 */
internal class MessageSearchOpenAction(private val message: Message, private val onOpenChat: (String) -> Unit) :
    () -> Unit {
    override fun invoke() {
        // Recorded before navigating, so the jump is already requested when the chat opens.
        ChatJump.request(message.chatId, message.id)
        onOpenChat(message.chatId)
    }
}
