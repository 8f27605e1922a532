/*
 * Builds a tap handler that calls mainChatInvite and then channelSettings for one chat, storing
 * the result in settings, while inviteBusy keeps a second run from starting until the coroutine
 * ends.
 */
package org.lorvavex.app.ui.chats

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.channelSettings
import org.lorvavex.app.data.mainChatInvite
import org.lorvavex.app.ui.common.Notices
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelSettings

/**
 * All arguments are captured here, so every call of the returned lambda uses the same scope, state
 * holders and chatId.
 */
internal fun channelInviteAction(
    scope: CoroutineScope,
    inviteBusy: MutableState<Boolean>,
    container: AppContainer,
    chatId: String,
    settings: MutableState<ChannelSettings?>,
    context: Context,
): () -> Unit = { createInvite(scope, inviteBusy, container, chatId, settings, context) }

/** Makes the channel's main invite link when it has none, then shows the fresh settings. */
internal fun createInvite(
    scope: CoroutineScope,
    inviteBusy: MutableState<Boolean>,
    container: AppContainer,
    chatId: String,
    settings: MutableState<ChannelSettings?>,
    context: Context,
) {
    // The flag is set before launching, so a tap made while a request is still running returns
    // here instead of starting another.
    if (inviteBusy.value) return
    inviteBusy.value = true
    scope.launch {
        runCatching {
            container.api.mainChatInvite(chatId)
            container.api.channelSettings(chatId)
        }
            .onSuccess { settings.value = it }
            .onFailure {
                // runCatching also catches cancellation, so the flag is cleared and the exception
                // is rethrown to let the coroutine stop; otherwise inviteBusy would stay true.
                if (it is CancellationException) {
                    inviteBusy.value = false
                    throw it
                }
                Notices.show(it.channelText(context, R.string.chinfo_link_failed))
            }
        // Clearing the flag here covers both success and ordinary failures.
        inviteBusy.value = false
    }
}
