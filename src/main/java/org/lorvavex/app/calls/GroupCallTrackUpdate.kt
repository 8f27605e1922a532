package org.lorvavex.app.calls

import org.webrtc.VideoTrack

/**
 * Запоминает видеодорожку участника - только если сессия наблюдателя
 * ещё текущая и участник ещё в звонке.
 */
internal class GroupCallTrackUpdate(
    private val media: GroupCallMedia,
    private val observer: GroupCallMedia.Observer,
    private val track: VideoTrack
) {
    fun run() {
        if (media.session.get() !== observer.mine || observer.userId !in media.peers) return
        // A new map is assigned. A second track for the same user replaces the first.
        media._remoteVideo.value = media._remoteVideo.value + (observer.userId to track)
    }
}
