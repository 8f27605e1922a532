/*
 * Hands every CallEvent the flow emits to CallService.onEvent, in emission order.
 */
package org.lorvavex.app.calls

import kotlinx.coroutines.flow.FlowCollector

internal class AttachEventCollector(private val service: CallService) : FlowCollector<CallEvent> {
    override suspend fun emit(value: CallEvent) {
        service.onEvent(value)
    }
}
