package org.lorvavex.app.ui.chats

/** Key function for the list's `items`: maps an index to the key of the row at that index in [items]. */
internal class NewChatItemKey(private val key: NewChatRow.() -> Any, private val items: List<NewChatRow>) {
    /**
     * The index must be within items. Keys must be unique across rows, as lazy lists require.
     */
    operator fun invoke(index: Int): Any = items[index].key()
}
