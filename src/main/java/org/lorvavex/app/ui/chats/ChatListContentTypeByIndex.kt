/*
 * Turns a list index into that item's content type; out-of-range indexes throw.
 */
package org.lorvavex.app.ui.chats

private class ChatListContentTypeByIndex<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
