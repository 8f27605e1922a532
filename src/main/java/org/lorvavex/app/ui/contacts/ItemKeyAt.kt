/*
 * Maps a list index to the key of its item.
 */
package org.lorvavex.app.ui.contacts

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
