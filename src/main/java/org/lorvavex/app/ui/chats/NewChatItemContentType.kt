package org.lorvavex.app.ui.chats

/** Content-type function for the list's `items`: maps an index to the content type of the row at that
 * index in [items]. */
internal class NewChatItemContentType(
    private val contentType: NewChatRow.() -> Any?,
    private val items: List<NewChatRow>,
) {
    /**
     * Rows with equal content types may reuse each other's composition, and a null type is
     * allowed.
     */
    operator fun invoke(index: Int): Any? = items[index].contentType()
}
