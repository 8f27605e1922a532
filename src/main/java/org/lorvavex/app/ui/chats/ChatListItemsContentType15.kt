/*
 * Turns a lazy-list index into its item's content type; an index outside items throws.
 */
package org.lorvavex.app.ui.chats

class ChatListItemsContentType15(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
