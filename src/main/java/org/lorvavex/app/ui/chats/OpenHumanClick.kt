package org.lorvavex.app.ui.chats

import org.lorvavex.app.ui.newchat.NewChatViewModel

/**
 * Click handler for a user-result row: opens the chat with the row's person through [vm].
 */
internal class OpenHumanClick(
    private val vm: NewChatViewModel,
    private val row: NewChatRow,
    private val onOpenChat: (String) -> Unit,
) : () -> Unit {
    /**
     * The cast runs on tap, not at construction, so a wrong row type fails only when clicked.
     */
    override fun invoke() {
        vm.open((row as NewChatRow.Human).person, onOpenChat)
    }
}
