/*
 * Gives load a second file-private suspend entry point that takes the same arguments as the load
 * job and passes them through unchanged.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelSettings

/**
 * Only the name differs from channelSettingsLoadJob, so both reach load with identical arguments,
 * and the result is load's own.
 */
private suspend fun channelSettingsReloadJob(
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
