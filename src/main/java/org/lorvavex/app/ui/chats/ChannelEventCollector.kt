/*
 * Routes socket events for one channel to the matching reload: a chat change re-reads the chat, a
 * new non-comment post refreshes the latest post, and an invite-link change reloads the link. Each
 * branch writes only into the Compose states given to the constructor. Events for other chats, and
 * other event types, match no branch and are dropped.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.SocketEvent

/**
 * One listener for the three socket events that concern this channel.
 */
internal class ChannelEventCollector(
    private val chatId: String,
    private val app: AppContainer,
    private val myIdState: MutableState<String>,
    private val chatState: MutableState<Chat?>,
    private val loadFailedState: MutableState<String?>,
    private val context: Context,
    private val latestState: MutableState<Message?>,
    private val linkState: MutableState<LinkState>,
) : FlowCollector<SocketEvent> {

    /**
     * At most one branch runs per event, and the collector takes no further event until this call
     * returns.
     */
    override suspend fun emit(event: SocketEvent) {
        if (event is SocketEvent.ChatChanged && event.chatId == chatId) {
            // The last argument is silent, so a failed reload keeps an already shown chat without
            // a notice; only while no chat is loaded does the failure set loadFailedState.
            reload(
                app,
                myIdState,
                chatId,
                chatState,
                loadFailedState,
                context,
                true,
            )
        } else if (event is SocketEvent.NewMessage && event.message.chatId == chatId && !event.message.isComment) {
            // Comments are skipped.
            reloadLatest(app, chatId, latestState)
        } else if (event is SocketEvent.InviteLinksChanged && event.chatId == chatId) {
            // Only reload the link once the chat is known.
            chatState.value?.let { chat ->
                loadLink(
                    context,
                    chatId,
                    chatState,
                    linkState,
                    app,
                    amChannelAdmin(chat, myIdState.value),
                )
            }
        }
    }
}
