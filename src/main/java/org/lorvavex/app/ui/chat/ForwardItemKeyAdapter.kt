package org.lorvavex.app.ui.chat

/** Maps a lazy-list index to the key of the forward-target item at that index. */
internal class ForwardItemKeyAdapter<T>(private val key: (T) -> Any?, private val items: List<T>) :
    (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
