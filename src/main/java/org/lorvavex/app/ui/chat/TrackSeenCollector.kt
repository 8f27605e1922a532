package org.lorvavex.app.ui.chat

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** Removes seen keys from the pending set. */
private class TrackSeenCollector(
    private val pending: State<Set<String>>,
    private val update: State<(Set<String>) -> Unit>,
) : FlowCollector<Pair<Boolean, HashSet<String>>> {
    override suspend fun emit(value: Pair<Boolean, HashSet<String>>) {
        val (home, visible) = value
        val currentPending = pending.value
        // With nothing pending, there is nothing to remove, so update is skipped.
        if (currentPending.isEmpty()) return
        // Clear everything when the flag is set; otherwise drop the visible keys.
        val next = if (home) emptySet() else currentPending - visible
        // next is always a subset of currentPending, so a size change means keys were removed.
        if (next.size != currentPending.size) update.value(next)
    }
}
