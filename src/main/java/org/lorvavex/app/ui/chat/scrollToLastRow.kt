package org.lorvavex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState

// Scroll a lazy list to its last row.
internal suspend fun scrollToLastRow(listState: LazyListState, rows: List<FeedRow>) {
    // An empty list gives lastIndex -1, so the index is raised to 0.
    listState.animateScrollToItem(rows.lastIndex.coerceAtLeast(0))
}
