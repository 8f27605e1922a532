/*
 * Ignores whatever item it is given and returns null on every call.
 */
package org.lorvavex.app.ui.chats

private object ChatListNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
