/*
 * Waits three seconds, then re-sends an offer to one peer, but only if the same call is still
 * running and that peer's link is still FAILED.
 */
package org.lorvavex.app.calls

import android.util.Log

import kotlinx.coroutines.delay

import org.webrtc.PeerConnection

/**
 * Через 3 секунды, если связь с собеседником так и осталась FAILED,
 * повторяем ему предложение.
 */
suspend fun retryLinkOffer(gen: Int, service: GroupCallService, userId: String) {
    delay(3_000)
    if (gen != service.generation) return
    if (service.media.links.value[userId] != PeerConnection.PeerConnectionState.FAILED) return
    val offer = service.media.retryOffer(userId) ?: return
    // The generation is checked again because retryOffer suspends, and the call may have changed
    // in the meantime.
    if (gen != service.generation) return
    val chatId = service._state.value.chatId ?: return
    Log.i("GroupCall", "повторяю предложение $userId — связь не поднялась")
    service.socket.groupCallOffer(chatId, userId, offer)
}
