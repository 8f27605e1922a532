/*
 * Passes every emitted map of peer connection states, unchanged, to the service's onLinks, so
 * collecting this collector drives that handler.
 */
package org.lorvavex.app.calls

import kotlinx.coroutines.flow.FlowCollector

import org.webrtc.PeerConnection

/**
 * Следит за состояниями связей.
 */
class LinksCollector(
    private val service: GroupCallService,
) : FlowCollector<Map<String, PeerConnection.PeerConnectionState>> {
    override suspend fun emit(value: Map<String, PeerConnection.PeerConnectionState>) {
        service.onLinks(value)
    }
}
