/*
 * Turns a key of index and chat into an index-only key function.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.Chat

internal class FolderEditorItemKey(
    private val key: (Int, Chat) -> Any,
    private val items: List<Chat>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
