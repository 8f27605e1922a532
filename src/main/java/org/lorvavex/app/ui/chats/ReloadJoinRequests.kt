/*
 * Loads, pages and acts on a chat's pending join requests, held in Compose state that the screen
 * reads. loadJoinRequests replaces items with a page sized to the rows shown. loadMoreJoinRequests
 * appends the entries before the last id. decideJoinRequest removes a row once the server accepts
 * the approval or decline. Lost admin rights lead to closeJoinRequests, which the closing flag
 * lets run only once. Cancellation is always rethrown and never reported as an error.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.JoinRequestCounters
import org.lorvavex.app.data.approveJoinRequest
import org.lorvavex.app.data.channelCode
import org.lorvavex.app.data.declineJoinRequest
import org.lorvavex.app.data.joinRequests
import org.lorvavex.app.ui.common.Notices
import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.JoinRequestItem

/**
 * Non-silent reload, so failures are reported as notices once rows exist.
 */
internal suspend fun reloadJoinRequests(
    items: MutableState<List<JoinRequestItem>?>,
    app: AppContainer,
    chatId: String,
    inviteId: String,
    query: MutableState<String>,
    hasMore: MutableState<Boolean>,
    loadFailed: MutableState<String?>,
    context: Context,
    kind: InviteChatKind,
    onBack: () -> Unit,
    closing: MutableState<Boolean>,
) = loadJoinRequests(items, app, chatId, inviteId, query, hasMore, loadFailed, context, kind, onBack, closing, false)

/** Leaves the requests screen once admin rights are gone; only the first call does anything. */
private fun closeJoinRequests(
    raw: Throwable, chatId: String, context: Context, kind: InviteChatKind,
    onBack: () -> Unit, closing: MutableState<Boolean>,
) {
    // Several failing calls may land together; this flag makes sure counters are dropped, one
    // notice is shown and onBack runs once.
    if (closing.value) return
    closing.value = true
    JoinRequestCounters.forget(chatId)
    Notices.show(raw.requestsText(context, kind, R.string.joinreq_load_failed))
    onBack()
}

/**
 * Fetches the pending join requests of [chatId] (of the link [inviteId] when not blank, matching
 * [query]) into [items], at least as many as are shown. A 403 closes the screen; other failures go
 * to [loadFailed] while nothing is shown, else to a notice unless [silent].
 */
internal suspend fun loadJoinRequests(
    items: MutableState<List<JoinRequestItem>?>,
    app: AppContainer,
    chatId: String,
    inviteId: String,
    query: MutableState<String>,
    hasMore: MutableState<Boolean>,
    loadFailed: MutableState<String?>,
    context: Context,
    kind: InviteChatKind,
    onBack: () -> Unit,
    closing: MutableState<Boolean>,
    silent: Boolean,
) {
    // Size stays within REQUESTS_PAGE and 100, so a reload does not cut paged rows below that. A
    // null list counts as 0 and gets REQUESTS_PAGE, and 250 shown rows give 100.
    val size = (items.value?.size ?: 0).coerceIn(REQUESTS_PAGE, 100)
    // A blank inviteId is sent as null, so the requests are not limited to a single link.
    val link = inviteId.ifBlank { null }
    try {
        val page = app.api.joinRequests(chatId, query.value, link, limit = size)
        items.value = page.requests
        hasMore.value = page.hasMore
        loadFailed.value = null
        // Only an unfiltered, all-links total is stored as the chat's count.
        if (link == null && query.value.isBlank()) JoinRequestCounters.set(chatId, page.total)
    } catch (raw: Throwable) {
        // Rethrown so that cancelling the coroutine stops it rather than being shown as a load
        // error.
        if (raw is CancellationException) throw raw
        if (raw is ApiException && raw.status == 403) { closeJoinRequests(raw, chatId, context, kind, onBack, closing); return }
        // With no list yet, the error goes to loadFailed even when silent; shown rows are kept and
        // get at most a notice.
        if (items.value == null) loadFailed.value = raw.requestsText(context, kind, R.string.joinreq_load_failed)
        else if (!silent) Notices.show(raw.requestsText(context, kind, R.string.joinreq_load_failed))
    }
}

/** Appends the next page of requests after the last one shown. */
internal fun loadMoreJoinRequests(
    scope: CoroutineScope,
    items: MutableState<List<JoinRequestItem>?>,
    loadingMore: MutableState<Boolean>,
    app: AppContainer,
    chatId: String,
    inviteId: String,
    query: MutableState<String>,
    hasMore: MutableState<Boolean>,
    context: Context,
    kind: InviteChatKind,
) {
    // There is nothing to page from when the list is null or empty. loadingMore stops a second
    // fetch from running in parallel.
    val last = items.value?.lastOrNull() ?: return
    if (loadingMore.value) return
    loadingMore.value = true
    scope.launch {
        try {
            val page = app.api.joinRequests(chatId, query.value, inviteId.ifBlank { null }, before = last.id)
            val current = items.value.orEmpty()
            // Entries already present by id are skipped, so a row also returned by a concurrent
            // reload is not listed twice.
            items.value = current + page.requests.filter { p -> current.none { it.id == p.id } }
            hasMore.value = page.hasMore
        } catch (raw: Throwable) {
            if (raw is CancellationException) throw raw
            Notices.show(raw.requestsText(context, kind, R.string.joinreq_load_failed))
        }
        loadingMore.value = false
    }
}

/** Approves or declines [item]'s request; one call per person at a time. */
internal fun decideJoinRequest(
    busy: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope,
    app: AppContainer,
    chatId: String,
    context: Context,
    items: MutableState<List<JoinRequestItem>?>,
    kind: InviteChatKind,
    onBack: () -> Unit,
    closing: MutableState<Boolean>,
    item: JoinRequestItem,
    approve: Boolean,
) {
    // busy is keyed by user id, so an approve and a decline for the same person share one guard.
    if (busy[item.user.id] == true) return
    busy[item.user.id] = true
    scope.launch {
        try {
            if (approve) app.api.approveJoinRequest(chatId, item.user.id)
            else app.api.declineJoinRequest(chatId, item.user.id)
            // The row is removed only after the server call succeeds, and it is matched by user
            // id.
            items.value = items.value?.filterNot { it.user.id == item.user.id }
            Notices.show(context.getString(if (approve) R.string.joinreq_accepted_done else R.string.joinreq_declined_done))
        } catch (raw: Throwable) {
            if (raw is CancellationException) throw raw
            // Only a 403 carrying admins_only closes the screen; any other 403 is shown as an
            // action failure.
            if (raw is ApiException && raw.status == 403 && raw.channelCode() == "admins_only") {
                closeJoinRequests(raw, chatId, context, kind, onBack, closing)
            } else {
                // join_request_gone drops the row before the failure notice, so the stale entry
                // disappears.
                if (raw.channelCode() == "join_request_gone") items.value = items.value?.filterNot { it.user.id == item.user.id }
                Notices.show(raw.requestsText(context, kind, R.string.joinreq_action_failed))
            }
        }
        // The guard is freed after any handled outcome, so the person can be acted on again.
        busy.remove(item.user.id)
    }
}
