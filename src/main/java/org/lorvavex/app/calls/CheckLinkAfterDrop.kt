package org.lorvavex.app.calls

import kotlinx.coroutines.delay
import org.webrtc.PeerConnection

/** Спустя паузу проверить, не восстановился ли путь; если нет — отметить сбой и перейти к [actOnLinkLost]. */
private suspend fun CallService.checkLinkAfterDrop(gen: Int) {
    // This grace period lets a brief drop recover without being treated as lost.
    delay(1500)
    // Поколение могло смениться, пока спали: тогда это уже другой звонок, и решать за него нельзя.
    if (gen != generation) return
    val link = media.link.value
    // Only a link still DISCONNECTED or FAILED counts. Any other state is left alone.
    if (link == PeerConnection.PeerConnectionState.DISCONNECTED || link == PeerConnection.PeerConnectionState.FAILED) {
        timeline.flagTrouble()
        actOnLinkLost(gen, link)
    }
}
