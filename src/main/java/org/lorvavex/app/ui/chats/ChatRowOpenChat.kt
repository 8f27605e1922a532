/*
 * Binds a chat row to the open-chat callback; calling it passes only the chat's id.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.Chat

internal class ChatRowOpenChat(
    private val onOpenChat: (String) -> Unit,
    private val chat: Chat,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(chat.id)
    }
}
