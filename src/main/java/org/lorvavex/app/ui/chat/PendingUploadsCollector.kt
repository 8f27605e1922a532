/*
 * Downstream collector that narrows each emitted upload list to this chat's rows, forwarding the
 * filtered list even when empty.
 */
package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.PendingUpload

internal class PendingUploadsCollector<T>(
    private val collector: FlowCollector<List<PendingUpload>>,
    private val model: ChatViewModel
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val rows = value as List<PendingUpload>
        collector.emit(rows.filter { it.chatId == model.chatId })
    }
}
