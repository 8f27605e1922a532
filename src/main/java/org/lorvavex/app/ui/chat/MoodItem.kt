/*
 * Renders one mood emoji in a lazy list as a chip. The chip is shown as selected when the emoji
 * equals the current mood.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Lazy-list item that shows one mood as a selectable [PanelChip]. */
class MoodItem(
    private val items: List<String>,
    private val mood: String,
    private val onMood: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        val emoji = items[p2]
        // Selection is a plain string comparison, so at most the chips equal to mood are
        // highlighted. If mood matches no item, no chip is highlighted.
        PanelChip(
            emoji,
            null,
            mood == emoji,
            GifTabMoodClick(onMood, emoji),
            isEmoji = true,
        )
    }
}
