/*
 * Maps a list index to the key computed from the item there.
 */
package org.lorvavex.app.ui.contacts

private class ContactItemKeyAt(
    private val key: Any?.() -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
