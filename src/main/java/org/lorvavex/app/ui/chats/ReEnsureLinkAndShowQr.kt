/*
 * Private duplicate of ensureLinkAndShowQr. It awaits ensureLink and raises showsQr only when a
 * non-null result comes back.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

private suspend fun reEnsureLinkAndShowQr(
    link: MutableState<LinkState>, chat: MutableState<Chat?>, myId: MutableState<String>,
    app: AppContainer, chatId: String, context: Context, showsQr: MutableState<Boolean>,
) {
    ensureLink(link, chat, myId, app, chatId, context) ?: return
    // Only ever sets the flag to true. Nothing here resets it, so an earlier true value persists
    // after a null result.
    showsQr.value = true
}
