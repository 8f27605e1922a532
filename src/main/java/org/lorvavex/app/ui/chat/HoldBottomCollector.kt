package org.lorvavex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reacts to changes of the last visible item's index and bottom edge by snapping back to the
 * bottom item, as long as the user hasn't dragged and holding is allowed.
 */
internal class HoldBottomCollector(
    private val touched: Ref.BooleanRef,
    private val mayHold: () -> Boolean,
    private val listState: LazyListState,
    private val bottom: () -> Int,
) : FlowCollector<Pair<Int?, Int?>> {
    /**
     * The emitted value only triggers the check; its contents are not read.
     */
    override suspend fun emit(value: Pair<Int?, Int?>) {
        // touched is never cleared here, so one drag stops holding for good. A bottom() below zero
        // is clamped to item 0.
        if (touched.element || !mayHold()) return
        // Only scroll when the list isn't already at its end.
        if (listState.canScrollForward) listState.scrollToItem(bottom().coerceAtLeast(0))
    }
}
