/*
 * Treats each outbox emission only as a trigger: the list contents are ignored and refreshPending
 * is called.
 */
package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.Queued

private class OutboxRefreshCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<List<Queued>> {
    override suspend fun emit(value: List<Queued>) {
        viewModel.refreshPending()
    }
}
