package org.lorvavex.app.ui.bots.groups

import org.lorvavex.app.data.Chat

private class ItemsIndexedContentType(private val items: List<Chat>) : (Int) -> Any? {
    // Reads the item at the index and reports no content type.
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, though its value is discarded.
        items[index]
        return null
    }
}
