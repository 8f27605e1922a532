/*
 * A content-type function that returns null for every item it gets.
 */
package org.lorvavex.app.ui.chats

object ChatListItemsDefault17 : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
