/*
 * Binds a chat to the folder-toggle callback, so a row action that supplies only the folder also
 * sends this chat's id.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatFolder

internal class ChatRowToggleFolder(
    private val onToggleFolder: (ChatFolder, String) -> Unit,
    private val chat: Chat,
) : (ChatFolder) -> Unit {
    override fun invoke(folder: ChatFolder) {
        onToggleFolder(folder, chat.id)
    }
}
