/*
 * Watches socket events for a join-request decision on one chat and acts on it. An approval joins
 * the chat, first remembering the invite code when the shown preview is a channel, and a decline
 * increments attempt for whatever observes that counter.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import org.lorvavex.app.data.ChannelLinks
import org.lorvavex.app.data.InvitePreview
import org.lorvavex.app.data.SocketEvent

/** A join request's decision lands here as a push:
 *  approved -> join now; declined -> let them try again. */
private class JoinInviteCollector(
    private val chatId: String,
    private val context: Context,
    private val code: String,
    private val onJoined: (String) -> Unit,
    private val preview: MutableState<InvitePreview?>,
    private val attempt: MutableIntState,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        // Events of other types, and decisions for any other chat id, are ignored.
        if (value !is SocketEvent.JoinRequestDecided || value.chatId != chatId) return
        if (value.approved) {
            if (preview.value?.type == "channel") ChannelLinks.remember(context, code, chatId)
            onJoined(chatId)
        } else {
            attempt.intValue++
        }
    }
}
