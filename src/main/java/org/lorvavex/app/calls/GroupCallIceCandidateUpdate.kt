package org.lorvavex.app.calls

/**
 * Передаёт ICE-кандидата в [GroupCallMedia.onCandidate] - только если сессия
 * наблюдателя ещё текущая и участник ещё в звонке.
 */
internal class GroupCallIceCandidateUpdate(
    private val media: GroupCallMedia,
    private val observer: GroupCallMedia.Observer,
    private val json: String
) {
    fun run() {
        // Compared by identity: a newer session object means this observer is stale and its
        // candidate is dropped.
        if (media.session.get() !== observer.mine || observer.userId !in media.peers) return
        // If no handler is set, the candidate is dropped.
        media.onCandidate?.invoke(observer.userId, json)
    }
}
