package org.lorvavex.app.calls

import kotlin.jvm.internal.Ref
import org.lorvavex.app.calls.CallMedia.Prepared

/** Prepares the local media, then answers the remote offer. */
internal class AnswerOffer(
	private val prepared: Ref.ObjectRef<Prepared>,
	private val service: CallService,
	private val peer: CallPeer,
	private val offer: String,
) {
	/**
	 * @return The SDP answer, or null if media failed to prepare; [prepared]
	 * then holds the failure, which the caller turns into the matching
	 * failure reason.
	 */
	suspend fun run(): String? {
		// Both directions use the same media preparation; the answer is created only once
		// preparation reports Ready.
		prepared.element = service.media.prepare(peer.userId, peer.video, false, service.callVideo)
		// Any other result returns null, and the caller reads the failure from [prepared].
		if (prepared.element != Prepared.Ready) return null
		return service.media.createAnswer(offer)
	}
}
