package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

// Loads the invite link for the info sheet.
private suspend fun loadChannelLink(
    context: Context, chatId: String, chat: MutableState<Chat?>,
    link: MutableState<LinkState>, app: AppContainer, amAdmin: Boolean,
) {
    // Unlike the ensureLink paths, this passes amAdmin and takes no myId.
    loadLink(context, chatId, chat, link, app, amAdmin)
}
