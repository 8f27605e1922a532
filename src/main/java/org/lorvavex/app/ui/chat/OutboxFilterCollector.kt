package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.Queued

// Keeps only the queued messages that belong to this chat.
internal class OutboxFilterCollector(
    private val downstream: FlowCollector<List<Queued>>,
    private val viewModel: ChatViewModel,
) : FlowCollector<List<Queued>> {
    /**
     * chatId is read on every emission, and an empty filtered list is still passed downstream.
     */
    override suspend fun emit(value: List<Queued>) = downstream.emit(
        value.filter { queue -> queue.outgoing.chatId == viewModel.chatId }
    )
}
