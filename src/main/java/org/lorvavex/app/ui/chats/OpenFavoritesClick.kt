package org.lorvavex.app.ui.chats

import org.lorvavex.app.ui.newchat.NewChatViewModel

/**
 * Click handler for the saved-messages row: opens the favorites chat through [vm].
 */
internal class OpenFavoritesClick(
    private val vm: NewChatViewModel,
    private val onOpenChat: (String) -> Unit,
) : () -> Unit {
    /**
     * The view model decides whether and when onOpenChat is called.
     */
    override fun invoke() {
        vm.openFavorites(onOpenChat)
    }
}
