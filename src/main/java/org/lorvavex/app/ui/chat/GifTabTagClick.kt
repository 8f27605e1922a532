/*
 * Forwards a tag string to onTag, paired with the GIF fixed at construction.
 */
package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.SavedGif

internal class GifTabTagClick(
    private val onTag: (SavedGif, String) -> Unit,
    private val gif: SavedGif,
) : Function1<String, Unit> {
    override fun invoke(p1: String) = onTag(gif, p1)
}
