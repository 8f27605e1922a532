package org.lorvavex.app.ui.bots

import org.lorvavex.app.data.SocketEvent

/** Событие NewMessage от [nest] в [chatId]. */
internal inline fun AnsweredFilter(
    chatId: String,
    nest: String,
): (SocketEvent) -> Boolean = {
    it is SocketEvent.NewMessage &&
        it.message.chatId == chatId &&
        it.message.senderId == nest
}
