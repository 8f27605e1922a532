/*
 * A key function that ignores its item and always returns null.
 */
package org.lorvavex.app.ui.chats

internal object AddMembersSheetDefaultKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
