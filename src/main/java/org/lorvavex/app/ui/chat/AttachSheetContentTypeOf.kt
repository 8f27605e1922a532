/*
 * Maps a grid index to its item's content type via contentType.
 */
package org.lorvavex.app.ui.chat

 class AttachSheetContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
