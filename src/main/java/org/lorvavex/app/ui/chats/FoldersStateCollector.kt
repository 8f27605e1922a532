package org.lorvavex.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.lorvavex.app.data.ChatFolder

/**
 * Collects the folder-list flow emissions and updates state accordingly.
 *
 * Also validates that the currently-selected folder still exists in the
 * new set — if not, resets to `null` (= all chats).
 */
private class FoldersStateCollector(private val model: ChatListViewModel) : FlowCollector<List<ChatFolder>> {
    override suspend fun emit(value: List<ChatFolder>) {
        // A selected id survives only if the new list holds it: "a" with ids ["b"] becomes null,
        // and an empty list always clears it.
        model._state.update { current ->
            val gated = current.copy(folders = value, folder = current.folder)
                .copy(folder = current.folder?.takeIf { id -> value.any { f -> f.id == id } })
            gated
        }
    }
}
