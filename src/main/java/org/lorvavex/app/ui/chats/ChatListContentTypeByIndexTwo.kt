/*
 * Looks up items[index] and hands it to contentType, yielding that item's type.
 */
package org.lorvavex.app.ui.chats

private class ChatListContentTypeByIndexTwo<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
