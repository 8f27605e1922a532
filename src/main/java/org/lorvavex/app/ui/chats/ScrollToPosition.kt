package org.lorvavex.app.ui.chats

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls [listState] to the item at [position]. */
internal class ScrollToPosition(private val listState: LazyListState, private val position: Int) {
    /**
     * This jumps without animation. The position is fixed when constructed, so a new target needs
     * a new instance.
     */
    suspend operator fun invoke() { listState.scrollToItem(position) }
}
