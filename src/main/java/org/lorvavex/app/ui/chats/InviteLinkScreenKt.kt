package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelLinks
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteJoiner
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.LinkAction
import org.lorvavex.app.data.deleteInviteLink
import org.lorvavex.app.data.inviteJoiners
import org.lorvavex.app.data.resetPrimaryInviteLink
import org.lorvavex.app.data.revokeInviteLink
import org.lorvavex.app.ui.common.Notices

private fun resetAndReload(
    scope: CoroutineScope,
    shownId: MutableState<String?>,
    container: AppContainer,
    chatId: String,
    joiners: MutableState<List<InviteJoiner>>,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    currentLink: MutableState<InviteLink?>,
    loadingMore: MutableState<Boolean>,
    context: Context,
    kind: InviteChatKind,
    onBack: () -> Unit,
    closing: MutableState<Boolean>,
) {
    // This is cleared before the launch, so the old id is not set while reloadLinks runs.
    shownId.value = null
    scope.launch {
        reloadLinks(
            container, chatId, joiners, total, shownId, hasMore,
            currentLink, loadingMore, context, kind, onBack, closing,
        )
    }
}

/** Loads the next joiner page for the link whose list is shown. */
private fun loadMore(
    scope: CoroutineScope,
    joiners: MutableState<List<InviteJoiner>>,
    loadingMore: MutableState<Boolean>,
    container: AppContainer,
    chatId: String,
    shownId: MutableState<String?>,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    context: Context,
    kind: InviteChatKind,
) {
    // With no rows there is no id to page from, so this never loads a first page.
    val last = joiners.value.lastOrNull() ?: return
    if (loadingMore.value) return
    // The flag is set before the launch, so a second call before the coroutine runs returns at the
    // check above.
    loadingMore.value = true
    scope.launch {
        runCatching {
            // shownId is read when the coroutine runs, not when loadMore was called. The last
            // row's id is the page cursor.
            container.api.inviteJoiners(chatId, shownId.value, last.id)
        }.onSuccess { result ->
            val seen = joiners.value
            joiners.value = seen + result.joiners.filter { incoming ->
                seen.none { it.id == incoming.id }
            }
            total.value = result.total
            hasMore.value = result.hasMore
        }.onFailure {
            Notices.show(it.inviteText(context, kind, R.string.links_load_failed))
        }
        // This runs after success and failure alike, so a failed page does not block later loads.
        loadingMore.value = false
    }
}

private fun act(
    context: Context,
    kind: InviteChatKind,
    chatTitle: String,
    currentLink: MutableState<InviteLink?>,
    qrShown: MutableState<Boolean>,
    editing: MutableState<InviteLink?>,
    confirming: MutableState<LinkAsk?>,
    action: LinkAction,
) {
    val link = currentLink.value ?: return
    when (action) {
        LinkAction.Copy -> copyInvite(context, link.link)
        LinkAction.Share -> shareInvite(context, kind, chatTitle, link.link)
        LinkAction.Qr -> qrShown.value = true
        LinkAction.Edit -> editing.value = link
        // Reset and Revoke only ask here; confirm does the work.
        LinkAction.Reset -> confirming.value = LinkAsk.Reset
        LinkAction.Revoke -> confirming.value = askRevoke(link)
    }
}

/** Runs the confirmed link action. */
private fun confirm(
    scope: CoroutineScope,
    currentLink: MutableState<InviteLink?>,
    container: AppContainer,
    chatId: String,
    context: Context,
    joiners: MutableState<List<InviteJoiner>>,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    shownId: MutableState<String?>,
    kind: InviteChatKind,
    onBack: () -> Unit,
    closing: MutableState<Boolean>,
    ask: LinkAsk,
) {
    // The link is captured before the launch, so the request and the code check use it even if
    // currentLink changes.
    val link = currentLink.value ?: return
    scope.launch {
        when (ask) {
            LinkAsk.Reset -> runCatching {
                container.api.resetPrimaryInviteLink(chatId)
            }.onSuccess { move ->
                // Forget the remembered code if it belonged to the old primary link.
                if (ChannelLinks.code(context, chatId) == link.code) {
                    ChannelLinks.forget(context, chatId)
                }
                Notices.show(context.getString(R.string.links_reset_done))
                currentLink.value = move.primary
                // The joiner list and counts are reset for the new primary link, whose id becomes
                // the shown one.
                joiners.value = emptyList()
                total.value = 0
                hasMore.value = false
                shownId.value = move.primary.id
            }.onFailure {
                Notices.show(it.inviteText(context, kind, R.string.links_action_failed))
            }
            is LinkAsk.Revoke, is LinkAsk.RevokeOther -> runCatching {
                container.api.revokeInviteLink(chatId, link.id)
            }.onSuccess { revoked ->
                currentLink.value = revoked
                Notices.show(context.getString(R.string.links_revoked_done))
            }.onFailure {
                Notices.show(it.inviteText(context, kind, R.string.links_action_failed))
            }
            is LinkAsk.Delete -> runCatching {
                container.api.deleteInviteLink(chatId, link.id)
            }.onSuccess {
                Notices.show(context.getString(R.string.links_deleted_done))
                close(onBack, closing)
            }.onFailure {
                Notices.show(it.inviteText(context, kind, R.string.links_action_failed))
            }
            is LinkAsk.DeleteAll -> return@launch
        }
    }
}
