/*
 * Turns a grid index into a content type by looking up that GIF in items and applying contentType
 * to it.
 */
package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.SavedGif

class GifGridContentType(
    private val contentType: (SavedGif) -> Any?,
    private val items: List<SavedGif>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int) = contentType(items[p1])
}
