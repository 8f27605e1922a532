/*
 * Turns an item key function into one indexed by position in items.
 */
package org.lorvavex.app.calls

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
