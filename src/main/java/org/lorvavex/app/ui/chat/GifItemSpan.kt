/*
 * Adapts a span function that takes a GIF to the index-based form a lazy grid asks for, looking
 * the GIF up in items.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import org.lorvavex.app.data.SavedGif

class GifItemSpan(
    private val span: (LazyGridItemSpanScope, SavedGif) -> GridItemSpan,
    private val items: List<SavedGif>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The span scope is passed to span unchanged, so span can size the cell from the scope's
     * line-span values.
     */
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int,
    ) = span(p1, items[p2])
}
