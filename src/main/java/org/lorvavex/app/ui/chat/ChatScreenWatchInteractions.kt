/*
 * Passes each interaction from the list's interaction source to a collector that holds the shared
 * touched flag.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import kotlin.jvm.internal.Ref

private suspend fun watchInteractions(
    listState: LazyListState,
    touched: Ref.BooleanRef,
) {
    listState.interactionSource.interactions.collect(InteractionTouchCollector(touched))
}
