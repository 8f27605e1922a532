/*
 * A message-row action that first records a jump request for the message's chat and id through
 * ChatJump, then opens that chat.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.Message
import org.lorvavex.app.ui.chat.ChatJump

internal class MessageRowOpenChat(
    private val message: Message,
    private val onOpenChat: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        ChatJump.request(message.chatId, message.id)
        onOpenChat(message.chatId)
    }
}
