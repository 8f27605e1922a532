/*
 * Adapts an item-based content-type function to lookup by position in items.
 */
package org.lorvavex.app.calls

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
