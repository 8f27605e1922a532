/*
 * Bounds the AnsweredFlow wait to 8 seconds, yielding null rather than an exception when it
 * expires.
 */
package org.lorvavex.app.ui.bots

import kotlinx.coroutines.withTimeoutOrNull
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.SocketEvent

/** Ожидание первого ответа с таймаутом. */
internal suspend inline fun AnsweredTimeout(
    app: AppContainer,
    chatId: String,
    nest: String,
): SocketEvent? = withTimeoutOrNull(8_000) {
    AnsweredFlow(app, chatId, nest)
}
