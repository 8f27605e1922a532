package org.lorvavex.app.calls

/**
 * Relays a local ICE candidate, or holds it back while [CallMedia.holdLocal] is set.
 *
 * A no-op once the session has changed, so a leftover event from a finished call neither relays
 * nor gets held for a new one.
 *
 * Internal implementation detail of [CallMedia]; do not call or construct from outside `calls/`.
 */
internal fun relayIceCandidate(media: CallMedia, observer: CallMedia.Observer, json: String) {
    if (media.session.get() != observer.mine) return
    // While holdLocal is set, the candidate goes into heldLocal instead of the socket, never both.
    if (media.holdLocal) media.heldLocal.add(json) else {
        media.socket.sendIceCandidate(observer.targetUserId, json)
    }
}
