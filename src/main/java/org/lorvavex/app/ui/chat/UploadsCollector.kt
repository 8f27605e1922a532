package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.lorvavex.app.data.PendingUpload

/**
 * Upload progress for the opened chat. Shows the first active upload in the
 * sending indicator and refreshes the message list via
 * [ChatViewModel.withPending].
 */
internal class UploadsCollector(private val viewModel: ChatViewModel) : FlowCollector<List<PendingUpload>> {

    override suspend fun emit(value: List<PendingUpload>) {
        val forChat = value.filter { it.chatId == viewModel.chatId }
        // Retrying uploads are skipped. With no active upload, sending becomes null and the
        // indicator clears.
        val active = forChat.firstOrNull { it.uploading && !it.retrying }
        // The message list is rebuilt on every emission, even when active is null.
        viewModel._state.update { state ->
            state.copy(
                sending = active?.let { Sending(it.label, it.progress) },
                messages = viewModel.withPending(state.messages),
            )
        }
    }
}
