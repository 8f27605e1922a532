/*
 * Wraps a notice flow so collectors see only notices for the model's chat;
 * UploadNoticeFilterCollector filters each emission.
 */
package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.UploadNotice

private class UploadNoticeFilterFlow(
    private val flow: Flow<UploadNotice>,
    private val model: ChatViewModel
) : Flow<UploadNotice> {

    override suspend fun collect(collector: FlowCollector<UploadNotice>) {
        flow.collect(UploadNoticeFilterCollector(collector, model))
    }
}
