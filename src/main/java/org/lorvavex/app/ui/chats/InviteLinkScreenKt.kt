/*
 * Holds the logic behind an invite link screen: running an action picked for the current link,
 * paging that link's joiners, reloading after the main link changes, and deciding pending join
 * requests. Every function works on MutableState holders owned by the caller, so changes show up
 * on screen directly. `act` only opens a dialog or sets a confirmation, and `confirm` then makes
 * the network call. `shownId` ties each joiner page to the link it was requested for,
 * `loadingMore` allows one page request at a time, and `closing` makes sure `onBack` runs only
 * once.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.inviteLinks
import org.lorvavex.app.data.joinRequests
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.data.JoinRequestItem
import org.lorvavex.app.data.approveJoinRequest
import org.lorvavex.app.data.declineJoinRequest
import org.lorvavex.app.data.channelCode
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconType

/**
 * Clears the shown link, then fetches the chat's current main link again in the given scope.
 */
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
    // Cleared before the launch, so a joiner page still in flight for the old link fails the
    // `shownId` check in `loadMore` and is dropped.
    shownId.value = null
    scope.launch {
        reloadLinks(
            container, chatId, joiners, total, shownId, hasMore,
            currentLink, loadingMore, context, kind, onBack, closing,
        )
    }
}

/** Loads the next joiner page for the link whose list is shown. */
internal fun <S : String?> loadMore(
    scope: CoroutineScope,
    joiners: MutableState<List<InviteJoiner>>,
    loadingMore: MutableState<Boolean>,
    container: AppContainer,
    chatId: String,
    shownId: MutableState<S>,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    context: Context,
    kind: InviteChatKind,
) {
    // With no rows there is no cursor to page from, so it returns without touching `loadingMore`.
    val last = joiners.value.lastOrNull() ?: return
    if (loadingMore.value) return
    loadingMore.value = true
    // The id is captured now so the reply can be matched against whatever link is shown when it
    // arrives.
    val id = shownId.value
    scope.launch {
        runCatching {
            // shownId is read when loadMore is called, together with the cursor. The last
            // row's id is the page cursor.
            container.api.inviteJoiners(chatId, checkNotNull(id), last.id)
        }.onSuccess { result ->
            if (shownId.value != id) return@onSuccess
            // Appends only joiners not already listed, matched by id: with rows [a, b] and a page
            // [b, c], the list becomes [a, b, c].
            val seen = joiners.value
            joiners.value = seen + result.joiners.filter { incoming ->
                seen.none { it.id == incoming.id }
            }
            // The total and the more flag come from the latest server page rather than being
            // counted locally.
            total.value = result.total
            hasMore.value = result.hasMore
        }.onFailure {
            // On failure the list and `hasMore` stay as they were, so another call can retry from
            // the same cursor.
            Notices.show(it.inviteText(context, kind, R.string.links_load_failed))
        }
        // Also cleared when the page was dropped because the shown link changed.
        loadingMore.value = false
    }
}

/**
 * Changes only local state and makes no network call; it does nothing when no link is loaded.
 */
internal fun act(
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
        // Reset and revoke only set a pending confirmation; `confirm` runs them later.
        LinkAction.Reset -> confirming.value = LinkAsk.Reset
        LinkAction.Revoke -> confirming.value = askRevoke(link)
    }
}

/** Runs the confirmed link action. */
internal fun confirm(
    scope: CoroutineScope,
    currentLink: MutableState<InviteLink?>,
    container: AppContainer,
    chatId: String,
    context: Context,
    joiners: MutableState<List<InviteJoiner>>,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    shownId: MutableState<String>,
    kind: InviteChatKind,
    onBack: () -> Unit,
    closing: MutableState<Boolean>,
    ask: LinkAsk,
) {
    // The link is read once, before the coroutine starts, so the call acts on the link that was
    // current at confirmation.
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
                // The new main link replaces the old one, and the joiner list is emptied because
                // it belonged to the old link.
                currentLink.value = move.primary
                joiners.value = emptyList()
                total.value = 0
                hasMore.value = false
                // Pointing `shownId` at the new id makes any in-flight `loadMore` reply for the
                // old link fail its id check.
                shownId.value = move.primary.id
            }.onFailure {
                Notices.show(it.inviteText(context, kind, R.string.links_action_failed))
            }
            is LinkAsk.Revoke, is LinkAsk.RevokeOther -> runCatching {
                // Both revoke prompts revoke the captured link. The returned link replaces it in
                // place, so the screen stays open.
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
                // The `closing` check keeps `onBack` from running twice if the screen is already
                // closing, for example after a 403 in `reloadLinks`.
                if (!closing.value) { closing.value = true; onBack() }
            }.onFailure {
                Notices.show(it.inviteText(context, kind, R.string.links_action_failed))
            }
            is LinkAsk.DeleteAll -> return@launch
        }
    }
}

// Join-request handling for the invite link: approving or declining one request, and the
// list of pending requests with its rows.

private fun decideLinkRequest(
    working: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope,
    container: AppContainer,
    chatId: String,
    context: Context,
    rows: MutableState<List<JoinRequestItem>>,
    total: MutableState<Int>,
    kind: InviteChatKind,
    link: InviteLink,
    more: MutableState<Boolean>,
    item: JoinRequestItem,
    approve: Boolean
) {
    // A request that is already being decided is ignored
    if (working[item.user.id] == true) {
        return
    }
    working[item.user.id] = true
    scope.launch {
        runCatching {
            if (approve) {
                container.api.approveJoinRequest(chatId, item.user.id)
            } else {
                container.api.declineJoinRequest(chatId, item.user.id)
            }
        }.onSuccess {
            // On success the row is removed locally and the total drops by one, never below zero:
            // a total of 1 becomes 0, and a total of 0 stays 0.
            rows.value = rows.value.filter { it.user.id != item.user.id }
            total.value = (total.value - 1).coerceAtLeast(0)
            Notices.show(context.getString(if (approve) R.string.joinreq_accepted_done else R.string.joinreq_declined_done))
        }.onFailure { error ->
            if (error.channelCode() == "join_request_gone") {
                // This server code means the request no longer exists, so its row is dropped even
                // though the call failed. Other errors keep the row.
                rows.value = rows.value.filter { it.user.id != item.user.id }
            }
            Notices.show(error.requestsText(context, kind, R.string.joinreq_action_failed))
        }
        working.remove(item.user.id)
        // After either outcome the first page is fetched again and replaces rows, total and more.
        // If that fetch fails, the local edits stay.
        loadLinkRequests(container, chatId, link, rows, total, more)
    }
}

/**
 * Draws one row for each pending request with approve and decline buttons, plus an optional "show
 * all" row.
 */
@Composable
private fun ColumnScope.LinkRequestRows(request: InviteLink, container: AppContainer, chatId: String, context: Context, rows: MutableState<List<JoinRequestItem>>, working: SnapshotStateMap<String, Boolean>, total: MutableState<Int>, scope: CoroutineScope, colors: FalconColors, kind: InviteChatKind, more: MutableState<Boolean>, onOpenUser: (String) -> Unit, viewAll: (() -> Unit)?) {
    // The empty message and the "show all" row can both appear if the server still reports more
    // requests.
    if (rows.value.isEmpty()) {
        Text(
            stringResource(R.string.joinreq_empty),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp),
            color = colors.textSecondary,
            style = FalconType.subheadline
        )
    }
    rows.value.forEachIndexed { index, item ->
        if (index > 0) {
            // Dividers go only between rows, never above the first one.
            GoldDivider(start = 70.dp)
        }
        // Each row's decide lambda captures its own item.
        val decide = { approve: Boolean -> decideLinkRequest(working, scope, container, chatId, context, rows, total, kind, request, more, item, approve) }
        JoinRequestRow(
            item = item,
            busy = working[item.user.id] == true,
            onOpenProfile = remember(onOpenUser, item) { { onOpenUser(item.user.id) } },
            onApprove = remember(working, scope, container, chatId, context, rows, total, kind, request, more, item) { { decide(true) } },
            onDecline = remember(working, scope, container, chatId, context, rows, total, kind, request, more, item) { { decide(false) } }
        )
    }
    // "Show all" appears only when a handler is given and more requests exist than are listed:
    // either the server says there are more, or, for example, the total is 25 with 20 rows shown.
    if (viewAll != null && (more.value || total.value > rows.value.size)) {
        GoldDivider(start = 14.dp)
        GoldRow(
            stringResource(R.string.joinreq_show_all),
            tag = "link.requests.more",
            onClick = viewAll
        )
    }
}

/** The first page of [link]'s pending requests into [rows], [total] and [more]; a failure keeps them. */
private suspend fun loadLinkRequests(
    container: AppContainer,
    chatId: String,
    link: InviteLink,
    rows: MutableState<List<JoinRequestItem>>,
    total: MutableState<Int>,
    more: MutableState<Boolean>,
) {
    // Only the first 20 requests for this link are loaded. A failure is silent and leaves the
    // current rows in place.
    runCatching { container.api.joinRequests(chatId, inviteId = link.id, limit = 20) }.onSuccess {
        rows.value = it.requests
        total.value = it.total
        more.value = it.hasMore
    }
}

/**
 * After the main link was replaced: shows the chat's new main link with its joiners from the
 * start. Without access the screen closes with the server's reason.
 */
private suspend fun reloadLinks(
    container: AppContainer,
    chatId: String,
    joiners: MutableState<List<InviteJoiner>>,
    total: MutableState<Int>,
    shownId: MutableState<String?>,
    hasMore: MutableState<Boolean>,
    currentLink: MutableState<InviteLink?>,
    loadingMore: MutableState<Boolean>,
    context: Context,
    kind: InviteChatKind,
    onBack: () -> Unit,
    closing: MutableState<Boolean>,
) {
    // The overview's main link may be null, which leaves both the current link and `shownId` null.
    runCatching { container.api.inviteLinks(chatId) }
        .onSuccess { overview ->
            currentLink.value = overview.primary
            shownId.value = overview.primary?.id
            joiners.value = emptyList()
            total.value = 0
            hasMore.value = false
            // Resetting the flag lets paging start again for the new link even if an earlier page
            // request was still pending.
            loadingMore.value = false
        }
        .onFailure {
            Notices.show(it.inviteText(context, kind, R.string.links_load_failed))
            // Only a 403 closes the screen, and only once. Other failures just show a notice.
            if ((it as? ApiException)?.status == 403 && !closing.value) { closing.value = true; onBack() }
        }
}
