/*
 * Saves each emitted id into both CallService.myId and P2pCache.account, so the latest value wins.
 */
package org.lorvavex.app.calls

import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.P2pCache

internal class AttachIdCollector(private val service: CallService) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        service.myId = value
        P2pCache.account = value
    }
}
