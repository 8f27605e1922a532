/*
 * Wraps load in a file-private suspend function and hands it the container, the chat id, the
 * context and six state holders in the same order.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelSettings

/**
 * Being private and suspend, it can be called only from coroutines in this file, and it returns
 * exactly what load returns.
 */
private suspend fun channelSettingsLoadJob(
    container: AppContainer,
    chatId: String,
    settings: MutableState<ChannelSettings?>,
    loadFailed: MutableState<String?>,
    publicChosen: MutableState<Boolean>,
    field: MutableState<String>,
    joinByRequest: MutableState<Boolean>,
    protect: MutableState<Boolean>,
    context: Context,
) = load(container, chatId, settings, loadFailed, publicChosen, field, joinByRequest, protect, context)
