package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

/** Load the channel's invite link. */
internal suspend fun loadChannelLink(
    amAdmin: Boolean,
    context: Context,
    chatId: String,
    chatState: MutableState<Chat?>,
    linkState: MutableState<LinkState>,
    app: AppContainer,
) = loadLink(context, chatId, chatState, linkState, app, amAdmin)
