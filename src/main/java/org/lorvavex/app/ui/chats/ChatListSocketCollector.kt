/*
 * Applies live socket events to the chat list held by ChatListViewModel. Message, presence, typing
 * and mute events go to the view model's own methods. Read, edit and delete events rewrite only a
 * chat's last message through updateLast. Chat updates, chat deletion and the global unmute
 * rewrite the shared _state flow directly, and any other event type is ignored.
 */
package org.lorvavex.app.ui.chats

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.data.withReader

/**
 * Events are applied in the order the collected flow emits them, because each emit call finishes
 * before the next one starts.
 */
internal class ChatListSocketCollector(private val viewModel: ChatListViewModel) : FlowCollector<SocketEvent> {
    override suspend fun emit(event: SocketEvent) {
        when (event) {
            is SocketEvent.NewMessage -> viewModel.onNewMessage(event.message)
            is SocketEvent.Presence -> viewModel.onPresence(event.userId, event.online)
            is SocketEvent.Typing -> viewModel.onTyping(event.chatId, event.userId, event.active)
            is SocketEvent.MessagesRead -> viewModel.updateLast(event.chatId) { it.withReader(event.userId) }
            is SocketEvent.MessageEdited -> viewModel.updateLast(event.message.chatId) { last ->
                if (last.id == event.message.id) event.message else last
            }
            is SocketEvent.MessageDeleted -> viewModel.updateLast(event.chatId) { last ->
                if (last.id == event.messageId) {
                    // A delete changes the preview only when the removed id is the chat's current
                    // last message, and that message is kept and flagged rather than dropped.
                    last.copy(isDeleted = true)
                } else {
                    last
                }
            }
            is SocketEvent.MessagesDeleted -> viewModel.updateLast(event.chatId) { last ->
                if (last.id in event.messageIds) {
                    // Bulk delete follows the same rule, checked against every id in the event's
                    // list.
                    last.copy(isDeleted = true)
                } else {
                    last
                }
            }
            is SocketEvent.ChatMuted -> viewModel.applyMute(event.chatId, event.isMuted, event.mutedUntil)
            is SocketEvent.ChatUpdated -> {
                // name, joinByRequest and protectContent keep their old values when the event
                // sends null. avatar, about and publicName are always overwritten, so a null in
                // any of them clears it.
                viewModel._state.update { state ->
                    state.copy(
                        chats = state.chats.map { chat ->
                            if (chat.id != event.chatId) {
                                chat
                            } else {
                                chat.copy(
                                    name = event.name ?: chat.name,
                                    avatar = event.avatar,
                                    about = event.about,
                                    publicName = event.publicName,
                                    joinByRequest = event.joinByRequest ?: chat.joinByRequest,
                                    protectContent = event.protectContent ?: chat.protectContent,
                                )
                            }
                        },
                    )
                }
            }
            is SocketEvent.ChatDeleted -> {
                // The chat leaves the list at once, while forgetChat is launched in
                // viewModelScope, so emit does not wait for that cleanup to finish.
                viewModel._state.update { state ->
                    state.copy(chats = state.chats.filterNot { it.id == event.chatId })
                }
                viewModel.viewModelScope.launch { forgetChat(viewModel.app, event.chatId) }
            }
            // Unlike toggleChat, this handler does not pass the list through viewModel.sorted, so
            // the chat order stays unchanged.
            SocketEvent.ChatsUnmuted -> {
                // Clears the current user's mute in every chat
                viewModel._state.update { state ->
                    state.copy(
                        chats = state.chats.map { chat ->
                            chat.copy(
                                members = chat.members.map { member ->
                                    if (member.userId != state.myId) {
                                        member
                                    } else {
                                        member.copy(
                                            isMuted = false,
                                            mutedUntil = null,
                                        )
                                    }
                                },
                            )
                        },
                    )
                }
            }
            else -> Unit
        }
    }
}
