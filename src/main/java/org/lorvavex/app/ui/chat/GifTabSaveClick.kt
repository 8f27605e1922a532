/*
 * Click handler with no arguments that passes its stored GIF to onSave.
 */
package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.SavedGif

internal class GifTabSaveClick(
    private val onSave: (SavedGif) -> Unit,
    private val gif: SavedGif,
) : Function0<Unit> {
    override fun invoke() = onSave(gif)
}
