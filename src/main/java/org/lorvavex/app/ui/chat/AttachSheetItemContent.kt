/*
 * Renders each grid cell as an AttachButton for its item.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

 class AttachSheetItemContent(private val items: List<Any?>) {
    @Composable operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // Every item must be an AttachAction, or this cast throws.
        AttachButton(items[i] as AttachAction)
    }
}
