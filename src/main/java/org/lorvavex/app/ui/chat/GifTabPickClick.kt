/*
 * Click handler with no arguments that passes its stored GIF to onPick.
 */
package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.SavedGif

internal class GifTabPickClick(
    private val onPick: (SavedGif) -> Unit,
    private val gif: SavedGif,
) : Function0<Unit> {
    override fun invoke() = onPick(gif)
}
