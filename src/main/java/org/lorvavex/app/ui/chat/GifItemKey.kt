/*
 * Turns a grid index into an item key by applying key to the GIF at that index.
 */
package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.SavedGif

class GifItemKey(
    private val key: (SavedGif) -> Any,
    private val items: List<SavedGif>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int) = key(items[p1])
}
