package org.lorvavex.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects chat ids and marks each one as viewed.
 */
private class ViewedChatCollector(private val model: ChatListViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each emitted id is marked in turn, and a repeated id is marked again.
        model.markViewed(value)
    }
}
