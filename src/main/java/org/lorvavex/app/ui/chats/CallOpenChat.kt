/*
 * A no-argument action that opens the ongoing group call's chat by its id.
 */
package org.lorvavex.app.ui.chats

internal class CallOpenChat(
    private val onOpenChat: (String) -> Unit,
    private val call: OngoingGroupCall,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(call.chat.id)
    }
}
