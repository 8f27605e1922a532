package org.lorvavex.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.lorvavex.app.data.User

/**
 * Collects [User] (me) emissions and stores them in the state.
 */
private class ChatListUserCollector(private val model: ChatListViewModel) : FlowCollector<User> {
    /**
     * update reruns the lambda on contention, so only me changes and other fields stay current.
     */
    override suspend fun emit(value: User) {
        model._state.update { current -> current.copy(me = value) }
    }
}
