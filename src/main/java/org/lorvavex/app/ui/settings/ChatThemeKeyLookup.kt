/*
 * Turns a per-item key function into an index lookup over the given list.
 */
package org.lorvavex.app.ui.settings

private class ChatThemeKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
