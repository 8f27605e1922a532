/*
 * Copies each emitted pinned-message list into the current chat inside the view model's state.
 */
package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.lorvavex.app.data.PinnedMessage

private class PinsCollector(private val viewModel: ChatViewModel) : FlowCollector<List<PinnedMessage>> {
    override suspend fun emit(value: List<PinnedMessage>) {
        viewModel._state.update { current ->
            val withPins = current.chat?.copy(pinnedMessages = value)
            // When no chat is loaded, chat stays null and the emitted pins are dropped.
            current.copy(chat = withPins)
        }
    }
}
