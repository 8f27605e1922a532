package org.lorvavex.app.calls

import kotlin.jvm.internal.Ref
import org.lorvavex.app.calls.CallMedia.Prepared

/** Prepares the local media, then creates the SDP offer. */
internal class StartOutgoingOffer(
	private val prepared: Ref.ObjectRef<Prepared>,
	private val service: CallService,
	private val peer: CallPeer,
) {
	/**
	 * @return The SDP offer, or null if media failed to prepare; [prepared]
	 * then holds the failure, which the caller turns into the matching
	 * failure reason.
	 */
	suspend fun run(): String? {
		// Unlike the answering side, the third argument is true and the last follows peer.video.
		prepared.element = service.media.prepare(peer.userId, peer.video, true, peer.video)
		// Any result other than Ready returns null, leaving the failure in [prepared] for the
		// caller.
		if (prepared.element != Prepared.Ready) return null
		return service.media.createOffer()
	}
}
