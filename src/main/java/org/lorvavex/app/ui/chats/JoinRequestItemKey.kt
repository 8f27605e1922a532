/*
 * Turns a per-item key function into an index-based one; the index must be in range.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.JoinRequestItem

internal class JoinRequestItemKey(
    private val key: (item: JoinRequestItem) -> Any,
    private val items: List<JoinRequestItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
