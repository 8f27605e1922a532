/*
 * Renders one saved GIF as a cell in a lazy grid. The index picks the GIF from items, and each
 * callback is wrapped in a small click object bound to that GIF, so the cell's actions need no
 * arguments except the tag text.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import org.lorvavex.app.data.SavedGif

/** Grid item that shows one GIF as a [GifCell] with its pick, save, remove and tag actions. */
class GifItem(
    private val items: List<SavedGif>,
    private val source: GifSource,
    private val savedUrls: Set<String>,
    private val animate: Boolean,
    private val onPick: (SavedGif) -> Unit,
    private val onSave: (SavedGif) -> Unit,
    private val onRemove: (SavedGif) -> Unit,
    private val onTag: (SavedGif, String) -> Unit,
) {
    @Composable
    operator fun invoke(
        p1: LazyGridItemScope,
        p2: Int,
    ) {
        // p2 must be a valid index into items, since an out-of-range index throws.
        val gif = items[p2]
        // Editing is offered only when the source is Mine. The saved mark comes from whether the
        // GIF's url is in savedUrls, so GIFs that share a url share the mark.
        GifCell(
            gif = gif,
            canEdit = source == GifSource.Mine,
            isSaved = gif.url in savedUrls,
            animate = animate,
            onPick = GifTabPickClick(onPick, gif),
            onSave = GifTabSaveClick(onSave, gif),
            onRemove = GifTabRemoveClick(onRemove, gif),
            onTag = GifTabTagClick(onTag, gif),
        )
    }
}
