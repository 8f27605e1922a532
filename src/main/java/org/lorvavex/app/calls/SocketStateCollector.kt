package org.lorvavex.app.calls

import kotlinx.coroutines.flow.FlowCollector

/**
 * Следит за состоянием сокета и передаёт его в onSocket сервиса.
 */
class SocketStateCollector(
    private val service: GroupCallService,
) : FlowCollector<Boolean> {
    /**
     * True means connected, matching awaitSocketValue; onSocket receives each value in order.
     */
    override suspend fun emit(value: Boolean) {
        service.onSocket(value)
    }
}
