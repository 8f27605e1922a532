package org.lorvavex.app.ui.chat

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Keeps the list pinned to the bottom when its viewport height shrinks. */
private class KeepBottomWhenShrinkingCollector(
    private val height: Ref.IntRef,
    private val wasAtBottom: Ref.BooleanRef,
    private val listState: LazyListState,
    private val hold: State<() -> Boolean>,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (height, atBottom) = value
        // Positive when the viewport shrank: a height of 800 followed by 600 gives a delta of 200.
        val delta = this@KeepBottomWhenShrinkingCollector.height.element - height
        // A stored height of 0 means no earlier measurement, so the first emission only records a
        // baseline.
        val shrunk =
            this@KeepBottomWhenShrinkingCollector.height.element > 0 &&
                delta > 0 &&
                wasAtBottom.element &&
                !listState.isScrollInProgress &&
                hold.value()
        // The new height is stored before scrolling, so the next emission compares against it.
        this@KeepBottomWhenShrinkingCollector.height.element = height
        // When shrinking while at the bottom, scroll by the lost height to stay pinned;
        // otherwise just record whether the list is at the bottom.
        if (shrunk) {
            // Scrolling forward by the lost pixels keeps the last item in view.
            listState.scrollBy(delta.toFloat())
            // The pair's flag was read before this scroll, so it is not used here.
            this@KeepBottomWhenShrinkingCollector.wasAtBottom.element = true
        } else {
            this@KeepBottomWhenShrinkingCollector.wasAtBottom.element = atBottom
        }
    }
}
