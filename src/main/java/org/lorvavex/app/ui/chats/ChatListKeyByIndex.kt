/*
 * Gives each list index its item's key by calling key on items[index].
 */
package org.lorvavex.app.ui.chats

private class ChatListKeyByIndex<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
