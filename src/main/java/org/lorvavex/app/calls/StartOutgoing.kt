/*
 * Runs the caller side of a call: prepares media and builds an SDP offer within 20 seconds, waits
 * for the socket, optionally attaches a key check, sends the offer, then arms a 45-second
 * no-answer timer. After each suspension the call generation is compared again, so a call replaced
 * meanwhile stops without further effects.
 */
package org.lorvavex.app.calls

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull
import org.lorvavex.app.R
import org.lorvavex.app.calls.CallMedia.Prepared

internal class StartOutgoing(
	private val gen: Int,
	private val service: CallService,
	private val peer: CallPeer,
) {
	suspend fun run() {
		// Starts as Failed so that a timeout hitting before prepare assigns still maps to a
		// failure reason.
		val prepared = Ref.ObjectRef<Prepared>().apply { element = Prepared.Failed }
		val offer = withTimeoutOrNull(20_000) { StartOutgoingOffer(prepared, service, peer).run() }
		if (gen != service.generation) return // declined/hung up while we prepared
		if (offer == null) {
			service.finish(
				service.endReasonFor(prepared.element, R.string.call_end_start_failed),
				local = true,
			)
			return
		}
		var finalOffer = offer
		if (!service.awaitSocket()) {
			// No server: end the call unless it was already superseded.
			if (gen == service.generation) service.finish(R.string.call_end_no_server, local = true)
			return
		}
		if (gen != service.generation) return // declined/hung up while we reconnected
		val kc =
			if (service.keyCheckFor(peer)) {
				KeyCheckSession.caller(false, false)
			} else {
				null
			}
		service.startKeyCheck(kc)
		// When withKc returns null, the plain offer goes out unchanged.
		kc?.let { CallKeyCheck.withKc(finalOffer, it.offerKc())?.let { kcOffer -> finalOffer = kcOffer } }
		service.socket.callOffer(peer.userId, peer.video, chatId = peer.chatId, finalOffer)
		service.offerSent = true
		service.timeline.note("вызов ушёл")
		// If nobody answers, give up and tell the peer.
		service.startTimer(gen, 45_000L) {
			if (service._state.value is CallState.Outgoing) {
				service.socket.callEnd(peer.userId)
				service.finish(R.string.call_end_no_answer, local = true)
			}
		}
	}
}
