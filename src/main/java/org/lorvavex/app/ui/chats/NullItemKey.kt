/*
 * Key function that returns null for every item, whatever is passed.
 */
package org.lorvavex.app.ui.chats

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
