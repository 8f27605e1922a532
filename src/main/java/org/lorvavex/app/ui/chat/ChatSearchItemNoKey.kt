/*
 * Serves as a key or content-type function that returns null for every item.
 */
package org.lorvavex.app.ui.chat

internal object ChatSearchItemNoKey : (
Any?,
) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }

}
