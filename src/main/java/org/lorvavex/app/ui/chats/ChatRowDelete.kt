/*
 * A no-argument action that hands the whole bound chat, not its id, to the delete callback.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.Chat

internal class ChatRowDelete(
    private val onDelete: (Chat) -> Unit,
    private val chat: Chat,
) : () -> Unit {
    override fun invoke() {
        onDelete(chat)
    }
}
