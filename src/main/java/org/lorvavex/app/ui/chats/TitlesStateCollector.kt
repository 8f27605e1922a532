package org.lorvavex.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects string maps and stores them in the chat list screen's state.
 */
private class TitlesStateCollector(private val model: ChatListViewModel) : FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) {
        // The whole titles map is replaced, not merged; an empty map clears every title.
        model._state.update { current -> current.copy(titles = value) }
    }
}
