package org.lorvavex.app.ui.common

/** Every cell has the same (null) content type. */
private class EmojiAvatarItemType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reads the item only so an out-of-range index throws, as the key and span adapters do.
        items[index]
        return null
    }
}
