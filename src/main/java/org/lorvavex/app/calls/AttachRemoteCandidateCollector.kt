/*
 * Passes each remote candidate string unchanged to the media layer's addRemoteCandidate.
 */
package org.lorvavex.app.calls

import kotlinx.coroutines.flow.FlowCollector

internal class AttachRemoteCandidateCollector(private val service: CallService) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        service.media.addRemoteCandidate(value)
    }
}
