/*
 * This is the retry entry point, and it runs the same channel edit reload as the job wrapper, so a
 * successful retry clears the load error and keeps any name and about edits.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

internal suspend fun channelEditReloadRetry(app: AppContainer,
    myId: MutableState<String>, chatId: String,
    chat: MutableState<Chat?>, loadFailed: MutableState<String>,
    seeded: MutableState<Boolean>,
    name: MutableState<String>, about: MutableState<String>,
    context: Context) =
    channelEditReload(app, myId, chatId, chat, loadFailed,
        seeded, name, about, context)
