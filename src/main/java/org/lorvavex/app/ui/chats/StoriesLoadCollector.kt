package org.lorvavex.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects story load requests and triggers story loading.
 */
private class StoriesLoadCollector(private val model: ChatListViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Every emission reloads stories; the Unit value carries no data.
        model.loadStories()
    }
}
