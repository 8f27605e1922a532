package org.lorvavex.app.ui.chat

/** Maps a grid index to the key of the item at that index. */
private class StickerGridKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * index must lie within items; the key comes from that item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
