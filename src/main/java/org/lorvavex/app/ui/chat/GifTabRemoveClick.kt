/*
 * Click handler with no arguments that passes its stored GIF to onRemove.
 */
package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.SavedGif

internal class GifTabRemoveClick(
    private val onRemove: (SavedGif) -> Unit,
    private val gif: SavedGif,
) : Function0<Unit> {
    override fun invoke() = onRemove(gif)
}
