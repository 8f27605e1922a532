/*
 * Runs ensureLink for the chat, then sets showsQr to true. A null result from ensureLink leaves
 * showsQr as it was.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

internal suspend fun ensureLinkAndShowQr(
    link: MutableState<LinkState>, chat: MutableState<Chat?>, myId: MutableState<String>,
    app: AppContainer, chatId: String, context: Context, showsQr: MutableState<Boolean>,
) {
    // The Elvis return stops the function before the flag is set, so a null result never raises
    // the QR.
    ensureLink(link, chat, myId, app, chatId, context) ?: return
    // Show the QR only once a link is available.
    showsQr.value = true
}
