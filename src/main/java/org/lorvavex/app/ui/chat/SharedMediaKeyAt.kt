/*
 * Maps a list index to the key of items[index] through the key function.
 */
package org.lorvavex.app.ui.chat

internal class SharedMediaKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
