package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/** Loads older messages for every emitted index. */
private class LoadOlderWhenNearTopCollector(private val vm: ChatViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The index is ignored, so every emission triggers a load.
        vm.loadOlder()
    }
}
