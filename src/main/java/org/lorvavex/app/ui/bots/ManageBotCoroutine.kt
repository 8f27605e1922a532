/*
 * Starts listening for nest's reply before sending /mybots, so a fast reply is seen.
 */
package org.lorvavex.app.ui.bots

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotProfile

/** Отправляет /mybots, ждёт ответа и затем выбирает бота по имени. */
internal suspend inline fun ManageBotCoroutine(
    app: AppContainer,
    chatId: String,
    bot: BotProfile,
    nest: String,
) {
    coroutineScope {
        // UNDISPATCHED runs to its first suspension here, subscribing before the send.
        val answered = async(start = CoroutineStart.UNDISPATCHED) {
            AnsweredTimeout(app, chatId, nest)
        }
        app.socket.sendMessage(chatId, "/mybots")
        // A timeout yields null, and the steps after it run anyway.
        answered.await()
        if (bot.username.isNotBlank()) {
            app.socket.sendMessage(chatId, "@${bot.username}")
        }
    }
}
