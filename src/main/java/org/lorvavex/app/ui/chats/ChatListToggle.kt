/*
 * Runs a server call for a per-chat flag. Only after the call succeeds is the returned boolean
 * written into the current user's member entry for that chat. If the call throws, a notice is
 * shown instead.
 */
package org.lorvavex.app.ui.chats

import kotlinx.coroutines.flow.update
import org.lorvavex.app.data.ChatMember

internal suspend fun toggleChat(
    viewModel: ChatListViewModel,
    chatId: String,
    request: suspend () -> Boolean,
    update: (ChatMember, Boolean) -> ChatMember,
    failNotice: Int,
) {
    runCatching { request() }
        .onSuccess { value ->
            viewModel._state.update { state ->
                state.copy(
                    chats = viewModel.sorted(
                        chats = state.chats.map { chat ->
                            if (chat.id != chatId) {
                                chat
                            } else {
                                // Only the entry whose userId equals myId goes through update. The
                                // whole list is then passed to viewModel.sorted, so the chat order
                                // can change.
                                chat.copy(
                                    members = chat.members.map { member ->
                                        if (member.userId == state.myId) update(member, value) else member
                                    },
                                )
                            }
                        },
                        myId = state.myId,
                    ),
                )
            }
        }
        .onFailure { viewModel.notice(failNotice) }
}
