package org.lorvavex.app.calls

import kotlinx.coroutines.flow.FlowCollector

/**
 * Передаёт события группового звонка в onEvent сервиса.
 */
class GroupCallEventCollector(
    private val service: GroupCallService,
) : FlowCollector<GroupCallEvent> {
    /**
     * Events reach onEvent one at a time; emit returns only after onEvent finishes.
     */
    override suspend fun emit(value: GroupCallEvent) {
        service.onEvent(value)
    }
}
