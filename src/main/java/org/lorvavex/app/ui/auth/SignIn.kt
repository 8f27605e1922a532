package org.lorvavex.app.ui.auth

import kotlinx.coroutines.launch
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.OwnSession
import org.lorvavex.app.data.User

/**
 * Stores the credentials ([token], [user]), resets the cached own session,
 * reconnects the realtime socket with the new token and, in the background,
 * registers push tokens and syncs chat folders, ignoring failures of either.
 */
suspend fun AppContainer.completeSignIn(token: String, user: User) {
    tokens.save(token, user.id)
    OwnSession.clear()
    signedIn()
    // Reconnect the socket with the new token.
    socket.disconnect()
    socket.connect(token)
    // Launched in scope, so sign-in returns without waiting for either call.
    scope.launch {
        // Separate runCatching blocks let the folder sync run even when push registration fails.
        runCatching { pushTokens.registerIfPossible() }
        runCatching { folders.sync() }
    }
}
