/*
 * Suspends until the socket emits a NewMessage from nest in chatId.
 */
package org.lorvavex.app.ui.bots

import kotlinx.coroutines.flow.first
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.SocketEvent

internal suspend inline fun AnsweredFlow(
    app: AppContainer,
    chatId: String,
    nest: String,
): SocketEvent {
    val isFromNest = AnsweredFilter(chatId, nest)
    // Throws if events completes without a match.
    return app.socket.events.first { isFromNest(it) }
}
