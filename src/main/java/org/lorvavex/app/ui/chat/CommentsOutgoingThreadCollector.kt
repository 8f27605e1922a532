package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.Queued

private class CommentsOutgoingThreadCollector(
    private val collector: FlowCollector<List<Queued>>,
    private val post: Message,
) : FlowCollector<List<Queued>> {
    override suspend fun emit(value: List<Queued>) {
        // Forward only queued outgoing replies to this post. An empty list is still emitted.
        collector.emit(value.filter { it.outgoing.threadParentId == post.id })
    }
}
