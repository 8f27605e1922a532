/*
 * Turns a lazy-row index into a PanelChip whose label and icon come from the triple at that index,
 * and whose selected state and click callback both use that triple's id.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag

/** Renders one section chip of the section row; items are (id, label, icon). */
private class SectionRowItem(
    private val items: List<Triple<String, String, ImageVector>>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because an out-of-range index makes this lookup throw
        // IndexOutOfBoundsException.
        val (id, label, icon) = items[index]
        // Selection is a plain string comparison, so entries that share an id highlight together;
        // the test tag embeds the id, so id "recent" gives "stickers.section.recent".
        PanelChip(
            text = label,
            icon = icon,
            selected = id == selected,
            onClick = { onSelect(id) },
            modifier = Modifier.testTag("stickers.section.$id"),
        )
    }
}
