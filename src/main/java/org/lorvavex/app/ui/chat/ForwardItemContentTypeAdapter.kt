package org.lorvavex.app.ui.chat

/** Maps a lazy-list index to the content type of the forward-target item at that index. */
internal class ForwardItemContentTypeAdapter<T>(private val contentType: (T) -> Any?, private val items: List<T>) :
    (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
