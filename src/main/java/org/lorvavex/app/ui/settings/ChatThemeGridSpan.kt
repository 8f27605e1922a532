/*
 * Adapts a span function that takes a theme into the index-based span lambda of a lazy grid. It
 * passes the span scope through unchanged.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import org.lorvavex.app.design.CustomTheme

class ChatThemeGridSpan(
    internal val span: (LazyGridItemSpanScope, CustomTheme) -> GridItemSpan,
    internal val items: List<CustomTheme>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
