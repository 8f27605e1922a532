package org.lorvavex.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects [Boolean] emissions and stores them in the state's loading flag.
 */
private class LoadingStateCollector(private val model: ChatListViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Copying inside update keeps concurrent writes to other state fields from being lost.
        model._state.update { current -> current.copy(loading = value) }
    }
}
