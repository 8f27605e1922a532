package org.lorvavex.app.ui.chat

import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.UserPresence

// Ask the server to unblock the peer and clear the local blocked flag on
// success. Failures, including a missing peer, are ignored.
internal suspend fun unblockPeer(
    app: AppContainer,
    peer: UserPresence?,
    peerBlocked: MutableState<Boolean>,
) {
    // A null peer throws inside runCatching and counts as a failure, so the blocked flag stays
    // set.
    if (runCatching { app.api.unblock(peer!!.id) }.isSuccess) {
        peerBlocked.value = false
    }
}
