package org.lorvavex.app.ui.chat

import org.lorvavex.app.ui.bots.BotChatState

// Clear the bot toast after 3.5 seconds.
private suspend fun clearToastAfterDelay(bot: BotChatState) {
    // Waits 3500 ms; cancellation here leaves the toast showing.
    kotlinx.coroutines.delay(3500)
    bot.toast = null
}
