package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelSettings

/**
 * Nothing runs here. createInvite runs each time the returned lambda is invoked, not when this is
 * built.
 */
private fun channelInviteAction(
    scope: CoroutineScope,
    inviteBusy: MutableState<Boolean>,
    container: AppContainer,
    chatId: String,
    settings: MutableState<ChannelSettings?>,
    context: Context,
): () -> Unit = { createInvite(scope, inviteBusy, container, chatId, settings, context) }
