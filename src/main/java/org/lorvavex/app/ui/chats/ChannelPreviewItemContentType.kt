/*
 * Maps a list index to the content type of the item stored there.
 */
package org.lorvavex.app.ui.chats

class ChannelPreviewItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
