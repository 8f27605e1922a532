/*
 * Wraps an upload-list flow so every collector receives, per emission, only uploads whose chatId
 * matches the model's chatId, via PendingUploadsCollector.
 */
package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.PendingUpload

private class PendingUploadsFlow(
    private val flow: Flow<List<PendingUpload>>,
    private val model: ChatViewModel
) : Flow<List<PendingUpload>> {

    override suspend fun collect(collector: FlowCollector<List<PendingUpload>>) {
        flow.collect(PendingUploadsCollector(collector, model))
    }
}
