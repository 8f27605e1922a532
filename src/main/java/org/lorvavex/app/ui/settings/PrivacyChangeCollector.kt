package org.lorvavex.app.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.SocketEvent

/** Caches the p2p privacy rule whenever a socket event reports a change to it. */
private object PrivacyChangeCollector : FlowCollector<SocketEvent> {
  override suspend fun emit(value: SocketEvent) {
    if (value is SocketEvent.PrivacyChanged && value.key == "p2p") {
      // A change without a rule leaves the cached value as before.
      value.rule?.let { PrivacyCache.put(value.key, it) }
    }
  }
}
