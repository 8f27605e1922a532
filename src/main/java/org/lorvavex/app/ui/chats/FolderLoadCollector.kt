package org.lorvavex.app.ui.chats

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [Boolean] folder load events: reloads stories, loads the current
 * user if missing and pushes the folders.
 */
private class FolderLoadCollector(
    private val model: ChatListViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The emitted value is unused, so false triggers the same reloads as true. Stories load
        // first.
        model.loadStories()
        if (model._state.value.me == null) model.loadMe()
        // Failures of the push are ignored.
        scope.runCatching { model.app.folders.push() }
    }
}
