/*
 * Turns a key of index and folder into an index-only key, reading items[i].
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.ChatFolder

internal class FoldersScreenItemKey(
    private val key: (Int, ChatFolder) -> Any,
    private val items: List<ChatFolder>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
