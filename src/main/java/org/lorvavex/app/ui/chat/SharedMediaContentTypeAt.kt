/*
 * Maps a list index to the content type of items[index] through contentType.
 */
package org.lorvavex.app.ui.chat

internal class SharedMediaContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
