/*
 * Maps a list index to the content type computed from that item.
 */
package org.lorvavex.app.ui.contacts

private class ContactItemContentTypeAt(
    private val contentType: Any?.() -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
