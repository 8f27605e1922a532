package org.lorvavex.app.calls

import kotlinx.coroutines.flow.FlowCollector

import org.lorvavex.app.design.CallQualityState

/**
 * При смене качества заново запрашиваем его у всех участников звонка.
 */
class QualityCollector(
    private val service: GroupCallService,
) : FlowCollector<CallQualityState> {
    /**
     * The new quality value is unused; only the change triggers asking again.
     */
    override suspend fun emit(value: CallQualityState) {
        val state = service._state.value
        // Without a chat id (Idle), nobody is asked.
        val chatId = state.chatId ?: return
        service._participants.value.forEach { p ->
            service.askQuality(chatId, p.userId)
        }
    }
}
