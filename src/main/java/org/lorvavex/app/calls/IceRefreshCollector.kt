package org.lorvavex.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.lorvavex.app.data.P2pCache

/**
 * Marks the P2P cache stale when the flag is off. Otherwise refreshes the P2P cache when a URL is
 * present, and fetches ICE servers when the cached ones are no longer fresh.
 */
internal class IceRefreshCollector(
    private val scope: CoroutineScope,
    private val media: CallMedia,
) : FlowCollector<Pair<Boolean, String?>> {
    override suspend fun emit(value: Pair<Boolean, String?>) {
        val (fresh, relay) = value
        // A false flag only marks the cache stale and skips both refreshes below.
        if (!fresh) {
            P2pCache.stale()
            return
        }
        if (relay != null) {
            scope.launch { P2pCache.refresh(media.api) }
        }
        // Checked even without a relay URL; both fetches are launched, so emit never waits for
        // them.
        if (!WebRtcCore.iceFresh()) scope.launch { WebRtcCore.iceServers(media.api) }
    }
}
