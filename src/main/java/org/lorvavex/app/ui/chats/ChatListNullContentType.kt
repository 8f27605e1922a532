/*
 * A function object that ignores its argument and always returns null.
 */
package org.lorvavex.app.ui.chats

private object ChatListNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
