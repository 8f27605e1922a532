/*
 * Adapts a key function over index and item to an index-only key.
 */
package org.lorvavex.app.ui.common

private class EmojiAvatarItemKey(private val key: (Int, String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
