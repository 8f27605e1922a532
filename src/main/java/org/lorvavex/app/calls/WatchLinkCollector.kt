package org.lorvavex.app.calls

import kotlinx.coroutines.flow.FlowCollector
import org.webrtc.PeerConnection.PeerConnectionState

/**
 * Routes the peer connection state of the current call: `CONNECTED` means
 * the link is up, `DISCONNECTED` and `FAILED` mean it was lost.
 */
internal class WatchLinkCollector(
	private val gen: Int,
	private val service: CallService,
) : FlowCollector<PeerConnectionState?> {
	override suspend fun emit(value: PeerConnectionState?) {
		// States from an earlier call's connection are ignored.
		if (gen != service.generation) return
		// Null and all other states fall through and change nothing.
		when (value) {
			PeerConnectionState.CONNECTED -> service.onLinkUp()
			PeerConnectionState.DISCONNECTED,
			PeerConnectionState.FAILED -> service.onLinkLost(gen, value)
			else -> {}
		}
	}
}
