package org.lorvavex.app.ui.chat

import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Message

/**
 * Click action for a forward-target row: marks the batch as sent, forwards every message of the
 * batch to [chat], clears the pending [ForwardBatch] and reports the target chat id.
 */
internal class ForwardBatchSender(
    private val batch: List<Message>,
    private val onDone: (String) -> Unit,
    private val chat: Chat,
    private val sent: MutableState<Boolean>,
    private val app: AppContainer,
) : () -> Unit {
    override fun invoke() {
        // Set before forwarding so every row sharing this state disables at once and a second tap
        // cannot resend the batch.
        sent.value = true
        for (original in batch) forward(app, original, chat.id)
        ForwardBatch.forget()
        onDone(chat.id)
    }
}
