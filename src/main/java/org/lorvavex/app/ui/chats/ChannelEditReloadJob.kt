package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

/**
 * Forwards every argument unchanged to channelEditReload, exactly as channelEditReloadRetry does,
 * so both paths share one reload.
 */
internal suspend fun channelEditReloadJob(app: AppContainer,
    myId: MutableState<String>, chatId: String,
    chat: MutableState<Chat?>, loadFailed: MutableState<String>,
    seeded: MutableState<Boolean>,
    name: MutableState<String>, about: MutableState<String>,
    context: Context) =
    channelEditReload(app, myId, chatId, chat, loadFailed,
        seeded, name, about, context)
