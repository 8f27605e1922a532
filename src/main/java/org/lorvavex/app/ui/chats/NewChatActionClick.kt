package org.lorvavex.app.ui.chats

/**
 * Click handler for an action row: dispatches to the callback that matches the row's [ActionKind].
 */
internal class NewChatActionClick(
    private val row: NewChatRow,
    private val onNewGroup: () -> Unit,
    private val onPhoneBook: () -> Unit,
    private val onNewChannel: () -> Unit,
) : () -> Unit {
    /**
     * The cast throws if the row is not an Action row. The when has no else branch, so it must
     * cover every ActionKind.
     */
    override fun invoke() = (row as NewChatRow.Action).kind.let { kind ->
        when (kind) {
            ActionKind.Group -> onNewGroup()
            ActionKind.Contact -> onPhoneBook()
            ActionKind.Channel -> onNewChannel()
        }
    }
}
