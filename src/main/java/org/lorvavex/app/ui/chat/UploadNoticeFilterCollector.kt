/*
 * Forwards an upload notice downstream only when its chatId matches the model's, dropping all
 * others silently.
 */
package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.UploadNotice

internal class UploadNoticeFilterCollector<T>(
    private val collector: FlowCollector<UploadNotice>,
    private val model: ChatViewModel
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val notice = value as UploadNotice
        // Checked per notice against the model's current chatId.
        if (notice.chatId == model.chatId) {
            collector.emit(notice)
        }
    }
}
