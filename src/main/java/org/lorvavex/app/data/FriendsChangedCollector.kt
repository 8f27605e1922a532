/*
 * Reloads the friends store when a FriendsChanged socket event arrives and ignores all other
 * events.
 */
package org.lorvavex.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class FriendsChangedCollector(
    private val container: AppContainer,
    private val scope: CoroutineScope
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        if (value !is SocketEvent.FriendsChanged) return

        // Only refresh a store that has already been created.
        if (container.friendsLazy.isInitialized()) {
            // runCatching stops a failed load from ending the upstream collection, and the failure
            // is discarded.
            runCatching { container.friends.load(container.appContext) }
        }
    }
}
