/*
 * Returns the content type that contentType computes for items[index].
 */
package org.lorvavex.app.ui.friends

class FriendsItemContentType3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
