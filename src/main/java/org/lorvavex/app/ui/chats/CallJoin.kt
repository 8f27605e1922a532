/*
 * Wraps a join-call callback as a no-argument action that passes the ongoing call's chat.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.Chat

internal class CallJoin(
    private val onJoinCall: (Chat) -> Unit,
    private val call: OngoingGroupCall,
) : () -> Unit {
    override fun invoke() {
        onJoinCall(call.chat)
    }
}
