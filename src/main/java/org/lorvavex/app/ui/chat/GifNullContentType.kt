/*
 * Content-type function that gives every GIF the same null type.
 */
package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.SavedGif

object GifNullContentType : Function1<SavedGif, Nothing?> {
    override fun invoke(p1: SavedGif) = null
}
