/*
 * Turns a per-user key function into an index lookup by first fetching the user from items.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.UserBasic

internal class AddMembersSheetKey(
    private val key: (UserBasic) -> Any,
    private val items: List<UserBasic>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
