package org.lorvavex.app.ui.chats

import org.lorvavex.app.calls.GroupCallState
import org.lorvavex.app.calls.chatId

// Group chats with active participants, except the chat of the call the user is already in
internal suspend fun ongoingCalls(participants: Map<String, List<String>>, callState: GroupCallState, state: ChatListState): List<OngoingGroupCall> {
    if (participants.isEmpty()) return emptyList()
    return participants.mapNotNull { (chatId, users) ->
        if (users.isEmpty() || callState.chatId == chatId) {
            null
        } else {
            // Only chats already in the list with type "group" yield an entry. For example, users
            // ["a","b"] gives activeCount 2.
            state.chats.firstOrNull { it.id == chatId && it.type == "group" }?.let {
                OngoingGroupCall(
                    chat = it,
                    people = users.size,
                )
            }
        }
    }
}
