/*
 * Terminal collector that turns each upload notice into a chat error by copying its message into
 * the state.
 */
package org.lorvavex.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.lorvavex.app.data.UploadNotice

private class UploadNoticeStateCollector(
    private val model: ChatViewModel
) : FlowCollector<UploadNotice> {

    override suspend fun emit(value: UploadNotice) {
        model._state.update { it.copy(error = value.message) }
    }
}
