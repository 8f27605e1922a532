/*
 * Adapts a span function over scope, index and item to the scope-and-index form lazy grids take,
 * fetching the item by index.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class EmojiAvatarItemSpan(private val span: (LazyGridItemSpanScope, Int, String) -> GridItemSpan, private val items: List<String>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
