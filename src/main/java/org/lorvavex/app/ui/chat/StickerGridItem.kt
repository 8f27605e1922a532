package org.lorvavex.app.ui.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import org.lorvavex.app.data.Sticker

/** Renders one sticker cell of the grid; a sticker counts as favorite when
 *  the favorites list holds a sticker with the same id. */
internal class StickerGridItem(
    private val items: List<Sticker>,
    private val favorites: List<Sticker>,
    private val animate: Boolean,
    private val onPick: (Sticker) -> Unit,
    private val onToggleFavorite: (Sticker) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val sticker = items[index]
        // Favorites are matched by id, not by instance, so an equal-id copy still counts. Each
        // cell scans the whole favorites list. scope is unused.
        StickerCell(
            sticker = sticker,
            favorite = favorites.any { it.id == sticker.id },
            animate = animate,
            onPick = { onPick(sticker) },
            onToggleFavorite = { onToggleFavorite(sticker) },
        )
    }
}
