/*
 * Maps a list index to the key of the item at that position.
 */
package org.lorvavex.app.ui.miniapp

internal class MiniAppsListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
