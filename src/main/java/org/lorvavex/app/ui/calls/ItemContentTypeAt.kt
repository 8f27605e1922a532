/*
 * Turns a content-type function that takes an item into one that takes an index, for lazy lists.
 */
package org.lorvavex.app.ui.calls

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
