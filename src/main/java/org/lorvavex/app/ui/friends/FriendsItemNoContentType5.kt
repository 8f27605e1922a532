/*
 * Content-type function that ignores its item and always returns null.
 */
package org.lorvavex.app.ui.friends

object FriendsItemNoContentType5 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
