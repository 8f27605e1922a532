/*
 * Maps a position to key(items[position]); an out-of-range position throws
 * IndexOutOfBoundsException.
 */
package org.lorvavex.app.ui.chats

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(position: Int) = key(items[position])
}
