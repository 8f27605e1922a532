/*
 * Turns a per-item content-type function into an index-based one by reading items[index] first.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.JoinRequestItem

internal class JoinRequestItemContentType(
    private val contentType: (item: JoinRequestItem) -> Any?,
    private val items: List<JoinRequestItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
