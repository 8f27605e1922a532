/*
 * Wraps a chat so that each invocation passes that chat's id to onOpenChat.
 */
package org.lorvavex.app.ui.search

import org.lorvavex.app.data.Chat

private class ChatsScopeOpenChatRow(
    private val onOpenChat: (String) -> Unit,
    private val chat: Chat,
) : () -> Unit {
    override fun invoke() = onOpenChat(chat.id)
}
