/*
 * Binds a chat to the open-chat callback, giving a no-argument action that passes its id.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.Chat

internal class ChatListOpenChat(
    private val onOpenChat: (String) -> Unit,
    private val chat: Chat,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(chat.id)
    }
}
