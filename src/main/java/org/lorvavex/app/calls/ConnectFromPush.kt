/*
 * Opens the socket with the current token, or does nothing without one.
 */
package org.lorvavex.app.calls

private suspend fun CallService.connectFromPush() {
    tokens.current()?.let { socket.connect(it) }
}
