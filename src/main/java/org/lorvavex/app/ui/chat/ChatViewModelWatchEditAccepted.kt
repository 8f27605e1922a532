package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.first
import org.lorvavex.app.data.SocketEvent

/**
 * Suspends until a MessageEdited event carrying this message id arrives; other events are skipped.
 */
private suspend fun ChatViewModel.awaitAcceptedEvent(messageId: String): SocketEvent =
    app.socket.events.first { it is SocketEvent.MessageEdited && it.message.id == messageId }
