/*
 * Builds each list key by passing the index and its chat to key.
 */
package org.lorvavex.app.ui.bots.groups

import org.lorvavex.app.data.Chat

private class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Chat>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
