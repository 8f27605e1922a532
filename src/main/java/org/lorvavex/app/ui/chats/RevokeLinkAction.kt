/*
 * Revokes the invite link being edited as a suspending function object. On success the returned
 * link goes to onRevoked. On failure a message built from the error is written to failure.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.revokeInviteLink

private class RevokeLinkAction(
    private val onRevoked: (InviteLink) -> Unit,
    private val app: AppContainer,
    private val chatId: String,
    private val editing: InviteLink,
    private val context: Context,
    private val kind: InviteChatKind,
    private val failure: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching keeps an error from escaping invoke; the message comes from inviteText with
        // links_action_failed passed in.
        runCatching {
            app.api.revokeInviteLink(chatId, editing.id)
        }.onSuccess(onRevoked)
            .onFailure { e -> failure.value = e.inviteText(context, kind, R.string.links_action_failed) }
    }

}
