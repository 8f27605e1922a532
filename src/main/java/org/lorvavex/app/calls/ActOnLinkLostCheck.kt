package org.lorvavex.app.calls

import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.webrtc.PeerConnection

/** Если за 30 с путь не вернулся, завершить звонок и сообщить второй стороне. */
private suspend fun CallService.checkLinkRestored(gen: Int) {
    delay(30_000)
    // A newer call began during the wait, so this check no longer applies.
    if (gen != generation) return
    if (media.link.value == PeerConnection.PeerConnectionState.CONNECTED) return
    timeline.note("путь не вернулся за 30 с", true)
    // The peer is told only if one is still known.
    currentPeer()?.let { signal { socket.callEnd(it.userId) } }
    finish(R.string.call_end_dropped, true)
}
