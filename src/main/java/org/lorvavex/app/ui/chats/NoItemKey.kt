/*
 * A key function that returns null for every item, so no item gets a key.
 */
package org.lorvavex.app.ui.chats

object NoItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?) = null
}
