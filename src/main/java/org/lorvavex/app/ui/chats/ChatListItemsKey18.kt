/*
 * Turns a lazy-list index into its item's key through the given function.
 */
package org.lorvavex.app.ui.chats

class ChatListItemsKey18(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
