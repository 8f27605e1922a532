/*
 * Turns a list index into the key that key computes for items[index].
 */
package org.lorvavex.app.ui.friends

class FriendsItemKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
