/*
 * Maps a list index to the content type of its item.
 */
package org.lorvavex.app.ui.contacts

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
