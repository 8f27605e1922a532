/*
 * Wraps `act` in a function object so UI code can take it as a plain `(LinkAction) -> Unit`. The
 * context, chat details and four state holders are bound once at construction.
 */
package org.lorvavex.app.ui.chats

/** Event handler for one invite-management action. */
internal class LinkActionHandler(
    private val context: android.content.Context,
    private val kind: org.lorvavex.app.data.InviteChatKind,
    private val chatName: String,
    private val linkState: androidx.compose.runtime.MutableState<org.lorvavex.app.data.InviteLink?>,
    private val showsQrState: androidx.compose.runtime.MutableState<Boolean>,
    private val editingState: androidx.compose.runtime.MutableState<org.lorvavex.app.data.InviteLink?>,
    private val askState: androidx.compose.runtime.MutableState<LinkAsk?>
) : (org.lorvavex.app.data.LinkAction) -> Unit {
    /**
     * Returns whatever `act` returns, which must be `Unit` to satisfy the function type.
     */
    override fun invoke(action: org.lorvavex.app.data.LinkAction) = act(
        context,
        kind,
        chatName,
        linkState,
        showsQrState,
        editingState,
        askState,
        action
    )
}
