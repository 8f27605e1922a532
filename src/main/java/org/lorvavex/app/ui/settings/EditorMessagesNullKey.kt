/*
 * A function that ignores its argument and always returns null.
 */
package org.lorvavex.app.ui.settings

private object EditorMessagesNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
