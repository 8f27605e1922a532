package org.lorvavex.app.calls

import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.design.CallQualityState

/**
 * Tells [CallMedia] that the call quality state has changed.
 *
 * Internal implementation detail of [CallMedia]; do not call or construct from outside `calls/`.
 */
internal class QualityCollector(private val media: CallMedia) : FlowCollector<CallQualityState> {
    /**
     * The emitted state is discarded; every emission, repeated or not, just calls qualityChanged.
     */
    override suspend fun emit(value: CallQualityState) {
        media.qualityChanged()
    }
}
