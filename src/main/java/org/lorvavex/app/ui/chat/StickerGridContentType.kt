package org.lorvavex.app.ui.chat

/** Maps a grid index to the content type of the item at that index. */
private class StickerGridContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * A null from contentType is returned as is for that index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
