/*
 * Adapts a per-user content-type function into an index lookup over a fixed user list.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.UserBasic

internal class AddMembersSheetContentType(
    private val contentType: (UserBasic) -> Any?,
    private val items: List<UserBasic>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
