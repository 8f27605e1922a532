/*
 * Narrows each queued-message list from upstream to this chat through OutboxFilterCollector.
 */
package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.Queued

internal class OutboxFlow(
    private val upstream: Flow<List<Queued>>,
    private val viewModel: ChatViewModel,
) : Flow<List<Queued>> {
    /**
     * chatId is read for each emitted list, and an empty filtered list is still passed on.
     */
    override suspend fun collect(collector: FlowCollector<List<Queued>>) = upstream.collect(
        OutboxFilterCollector(
            downstream = collector,
            viewModel = viewModel,
        )
    )
}
