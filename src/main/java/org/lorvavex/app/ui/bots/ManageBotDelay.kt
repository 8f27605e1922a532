/*
 * Delays 1.2 seconds, then runs ManageBotCoroutine.
 */
package org.lorvavex.app.ui.bots

import kotlinx.coroutines.delay
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotProfile

internal suspend inline fun ManageBotDelay(
    app: AppContainer,
    chatId: String,
    bot: BotProfile,
    nest: String,
) {
    delay(1_200)
    // The reply wait of up to 8 seconds starts only after this delay.
    ManageBotCoroutine(app, chatId, bot, nest)
}
