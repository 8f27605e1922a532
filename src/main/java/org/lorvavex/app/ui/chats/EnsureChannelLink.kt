/*
 * Forwards every argument unchanged to ensureLink and returns Unit, so callers never see the
 * nullable value ensureLink produces.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

private suspend fun ensureChannelLink(
    link: MutableState<LinkState>, chat: MutableState<Chat?>, myId: MutableState<String>,
    app: AppContainer, chatId: String, context: Context,
) {
    ensureLink(link, chat, myId, app, chatId, context)
}
