package org.lorvavex.app.ui.chat

/**
 * Maps a grid index to the key of the item at that index.
 */
 class AttachSheetKeyOf(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Looks up the item first, so key receives the item, never the index.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
