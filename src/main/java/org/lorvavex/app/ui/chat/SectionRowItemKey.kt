/*
 * Turns a list index into an item key from the string at that index.
 */
package org.lorvavex.app.ui.chat

class SectionRowItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}
