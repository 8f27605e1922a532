package org.lorvavex.app.calls

import org.webrtc.PeerConnection

/**
 * Обновление состояния соединения с участником - только если сессия
 * наблюдателя ещё текущая и участник ещё в звонке.
 */
internal class GroupCallConnectionUpdate(
    private val media: GroupCallMedia,
    private val observer: GroupCallMedia.Observer,
    private val state: PeerConnection.PeerConnectionState
) {
    fun run() {
        // Поздние события от старой сессии или ушедшего участника пропускаем.
        if (media.session.get() !== observer.mine || observer.userId !in media.peers) return
        // A new map is built and assigned rather than edited in place. A later state for the same
        // user replaces the earlier one.
        media._links.value = media._links.value + (observer.userId to state)
    }
}
