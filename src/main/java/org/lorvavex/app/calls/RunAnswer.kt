package org.lorvavex.app.calls

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull
import org.lorvavex.app.R
import org.lorvavex.app.calls.CallMedia.Prepared

internal class RunAnswer(
	private val gen: Int,
	private val service: CallService,
	private val peer: CallPeer,
	private val offer: String,
) {
	suspend fun run() {
		// Starting as Failed means a timeout before prepare returns still maps to a failure
		// reason.
		val prepared = Ref.ObjectRef<Prepared>().apply { element = Prepared.Failed }
		// The 20 s limit covers media preparation and answer creation together; a timeout also
		// yields null.
		val answer = withTimeoutOrNull(20_000) { AnswerOffer(prepared, service, peer, offer).run() }
		// A newer call superseded this one while it was preparing, so the result is dropped
		// without signalling.
		if (gen != service.generation) return
		if (answer == null) {
			// Tell the peer the call is over.
			service.signal { service.socket.callEnd(peer.userId) }
			service.finish(
				service.endReasonFor(prepared.element, R.string.call_end_answer_failed),
				true,
			)
			return
		}
		var finalAnswer = answer
		val kc =
			if (service.keyCheckFor(peer)) {
				KeyCheckSession.callee(false)
			} else {
				null
			}
		service.startKeyCheck(kc)
		val kcReply = kc?.answerKc(offer)
		// Surface the digest before the answer goes out.
		kc?.let(service::publishKeyCheck)
		// If withKc returns null, the plain answer goes out unchanged.
		kcReply?.let { CallKeyCheck.withKc(finalAnswer, it)?.let { kcAnswer -> finalAnswer = kcAnswer } }
		service.socket.callAnswer(peer.userId, finalAnswer)
		service.timeline.note("ответ ушёл")
		service.pendingOffer = null
		// Key check deadline, only when a reply went out with the answer.
		if (kcReply != null && kc != null) service.startKeyCheckTimer(gen, kc)
		service.markExchanged(gen)
	}
}
