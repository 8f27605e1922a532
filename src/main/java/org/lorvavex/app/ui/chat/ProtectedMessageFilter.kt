/*
 * Wraps chat and user id state in a message predicate. Both values are read at call time, so state
 * changes apply without rebuilding it.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ContentProtection
import org.lorvavex.app.data.Message

/** Проверка защищённости сообщения по текущим [chat] и [myId]. */
private class ProtectedMessageFilter(
    private val chat: MutableState<Chat?>,
    private val myId: MutableState<String?>,
) : (Message) -> Boolean {
    override fun invoke(message: Message) = ContentProtection.isProtected(message, chat.value, myId.value)
}
