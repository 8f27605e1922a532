package org.lorvavex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Watches the last visible item's index and bottom edge and feeds distinct changes to
 * [HoldBottomCollector].
 */
private suspend fun holdBottomCollect(
    listState: LazyListState,
    touched: Ref.BooleanRef,
    mayHold: () -> Boolean,
    bottom: () -> Int,
) {
    val flow =
        snapshotFlow {
            // When nothing is visible, both values of the pair are null.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            // Bottom edge is offset plus size: offset 900 and size 120 give 1020.
            last?.index to last?.let { it.offset + it.size }
        }
    flow
        .distinctUntilChanged()
        .collect(HoldBottomCollector(touched, mayHold, listState, bottom))
}
