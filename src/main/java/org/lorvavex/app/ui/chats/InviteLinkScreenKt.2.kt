package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.JoinRequestItem
import org.lorvavex.app.data.approveJoinRequest
import org.lorvavex.app.data.declineJoinRequest
import org.lorvavex.app.data.channelCode
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Notices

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
    // The flag is set before the coroutine starts, so a second tap while the call is in flight
    // hits the guard above and is ignored.
    working[item.user.id] = true
    scope.launch {
        runCatching {
            if (approve) {
                container.api.approveJoinRequest(chatId, item.user.id)
            } else {
                container.api.declineJoinRequest(chatId, item.user.id)
            }
        }.onSuccess {
            rows.value = rows.value.filter { it.user.id != item.user.id }
            // Clamped at zero so the count never goes negative, for example when total is already
            // 0 and 0 - 1 would give -1.
            total.value = (total.value - 1).coerceAtLeast(0)
            Notices.show(context.getString(if (approve) R.string.joinreq_accepted_done else R.string.joinreq_declined_done))
        }.onFailure { error ->
            if (error.channelCode() == "join_request_gone") {
                // A "join_request_gone" failure means the request no longer exists, so its row is
                // dropped even though the call failed. Other failures keep the row.
                rows.value = rows.value.filter { it.user.id != item.user.id }
            }
            Notices.show(error.requestsText(context, kind, R.string.joinreq_action_failed))
        }
        // The busy flag is cleared on both success and failure. loadLinkRequests is then called
        // with the same rows, total and more holders either way.
        working.remove(item.user.id)
        loadLinkRequests(container, chatId, link, rows, total, more)
    }
}

@Composable
private fun ColumnScope.LinkRequestRows(request: InviteLink, container: AppContainer, chatId: String, context: Context, rows: MutableState<List<JoinRequestItem>>, working: SnapshotStateMap<String, Boolean>, total: MutableState<Int>, scope: CoroutineScope, colors: FalconColors, kind: InviteChatKind, more: MutableState<Boolean>, onOpenUser: (String) -> Unit, viewAll: (() -> Unit)?) {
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
            GoldDivider(start = 70.dp)
        }
        val decide = { approve: Boolean -> decideLinkRequest(working, scope, container, chatId, context, rows, total, kind, request, more, item, approve) }
        // The remember keys include item, so each row's callbacks are rebuilt when its item
        // changes.
        JoinRequestRow(
            item = item,
            working = working[item.user.id] == true,
            onProfile = remember(onOpenUser, item) { { onOpenUser(item.user.id) } },
            onAccept = remember(working, scope, container, chatId, context, rows, total, kind, request, more, item) { { decide(true) } },
            onDecline = remember(working, scope, container, chatId, context, rows, total, kind, request, more, item) { { decide(false) } }
        )
    }
    // The link shows only when viewAll is supplied and more rows exist. That is when more is set,
    // or total exceeds the loaded count, as with total 12 and 5 rows.
    if (viewAll != null && (more.value || total.value > rows.value.size)) {
        GoldDivider(start = 14.dp)
        GoldRow(
            stringResource(R.string.joinreq_show_all),
            meta = "link.requests.more",
            onClick = viewAll
        )
    }
}
