package org.lorvavex.app.ui.bots.manage

/** Hands the chat id to the caller so it can open that chat. */
internal suspend fun notifyChatOpened(
    onOpenChat: (String) -> Unit,
    id: String,
) {
    // The callback is called directly; nothing here suspends.
    onOpenChat(id)
}
