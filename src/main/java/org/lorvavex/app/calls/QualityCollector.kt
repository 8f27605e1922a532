package org.lorvavex.app.calls

import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.design.CallQualityState

/**
 * Tells a call that the call quality state has changed: [CallMedia] re-caps its video, and a
 * [GroupCallService] asks every participant for the quality again.
 *
 * Internal implementation detail of [CallMedia]; do not call or construct from outside `calls/`.
 */
internal class QualityCollector private constructor(
    private val media: CallMedia?,
    private val service: GroupCallService?,
) : FlowCollector<CallQualityState> {
    constructor(media: CallMedia) : this(media, null)

    constructor(service: GroupCallService) : this(null, service)

    /**
     * The emitted state is discarded; every emission, repeated or not, just calls qualityChanged.
     * For a group call the new quality value is unused; only the change triggers asking again.
     */
    override suspend fun emit(value: CallQualityState) {
        media?.qualityChanged()
        val service = service ?: return
        val state = service._state.value
        // Without a chat id (Idle), nobody is asked.
        val chatId = state.chatId ?: return
        service._participants.value.forEach { p ->
            service.askQuality(chatId, p.userId)
        }
    }
}
