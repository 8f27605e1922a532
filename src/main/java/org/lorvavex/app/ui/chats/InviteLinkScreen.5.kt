package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteJoiner
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.JoinRequestItem
import org.lorvavex.app.data.approveJoinRequest
import org.lorvavex.app.data.joinRequests
import org.lorvavex.app.data.rejectJoinRequest
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconType

@Composable
private fun JoinersSection(
    list: List<InviteJoiner>,
    colors: FalconColors,
    canShowMore: Boolean,
    isLoadingMore: Boolean,
    onShowMore: () -> Unit,
    onPickUser: (String) -> Unit,
) {
    GoldCard {
        // An empty list still shows a placeholder text.
        if (list.isEmpty()) {
            Text(
                text = stringResource(R.string.link_joiners_empty),
                color = colors.textSecondary,
                style = FalconType.subheadline,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 14.dp)
                    .testTag("link.joiners.empty"),
            )
        }
        list.forEachIndexed { i, joiner ->
            if (i > 0) GoldDivider(start = 66.dp)
            JoinerRow(joiner) { onPickUser(joiner.user.id) }
        }
        if (canShowMore) {
            GoldDivider(start = 14.dp)
            // The row is disabled while a page is loading, so repeated taps cannot start
            // overlapping loads.
            GoldRow(
                leadingText = stringResource(R.string.link_show_more),
                onClick = onShowMore,
                testTag = "link.joiners.more",
                enabled = !isLoadingMore,
            )
        }
    }
}

/**
 * Pending join requests that came in through this invite link.
 */
@Composable
private fun LinkRequestsSection(
    container: AppContainer,
    chatId: String,
    inviteLink: InviteLink,
    kind: InviteChatKind,
    onPickUser: (String) -> Unit,
    onShowAll: () -> Unit,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed by inviteLink.id so another link starts from a fresh state.
    var items by remember(inviteLink.id) { mutableStateOf<List<JoinRequestItem>>(emptyList()) }
    // The header shows the link's own pending count until the first load succeeds.
    var total by remember(inviteLink.id) { mutableStateOf(inviteLink.pendingRequests) }
    var hasMore by remember(inviteLink.id) { mutableStateOf(false) }
    val busyIds = remember(inviteLink.id) { mutableStateMapOf<String, Any?>() }

    // Fetches the first page of this link's requests; a failure keeps the current state.
    suspend fun load() {
        // Only the first 20 requests are fetched. Further ones are reached through onShowAll, not
        // paged in here.
        runCatching {
            container.api.joinRequests(
                chatId,
                linkId = inviteLink.id,
                limit = 20,
            )
        }.onSuccess {
            items = it.requests
            total = it.total
            hasMore = it.hasMore
        }
    }

    // Also keyed on pendingRequests, so a new pending count for the same link refetches the first
    // page.
    LaunchedEffect(inviteLink.id, inviteLink.pendingRequests) {
        load()
    }

    GoldHeader(
        stringResource(R.string.joinreq_link_section, total),
        modifier = Modifier.testTag("link.requests"),
    )
    GoldCard {
        if (items.isEmpty()) {
            Text(
                text = stringResource(R.string.link_requests_empty),
                color = colors.textPrimary,
                style = FalconType.subheadline,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
            )
        } else {
            items.forEachIndexed { i, req ->
                if (i > 0) GoldDivider(start = 18.dp)
                JoinRequestRow(
                    request = req,
                    chatKind = kind,
                    dense = true,
                    isBusy = busyIds.containsKey(req.id),
                    onClick = { onPickUser(req.user.id) },
                    onApprove = {
                        scope.launch {
                            // busyIds is used as a set. The value is always null, so membership
                            // must be checked with containsKey and not with a get.
                            busyIds[req.id] = null
                            runCatching {
                                container.api.approveJoinRequest(chatId, req.id)
                            }.onSuccess {
                                // The handled request is dropped locally rather than reloading the
                                // page, so other rows keep their state.
                                items = items.filter { r -> r.id != req.id }
                                // Clamped at zero so the header count never goes negative. A total
                                // of 0 stays 0 instead of becoming -1.
                                total = maxOf(0, total - 1)
                            }.onFailure { t ->
                                android.widget.Toast.makeText(context, t.message ?: "", android.widget.Toast.LENGTH_SHORT).show()
                            }
                            // This runs after both success and failure, so the row's busy state is
                            // cleared whichever way the call ends.
                            busyIds.remove(req.id)
                        }
                    },
                    onReject = {
                        scope.launch {
                            busyIds[req.id] = null
                            runCatching {
                                rejectJoinRequest(container.api, chatId, req.id)
                            }.onSuccess {
                                items = items.filter { r -> r.id != req.id }
                                total = maxOf(0, total - 1)
                            }.onFailure { t ->
                                android.widget.Toast.makeText(context, t.message ?: "", android.widget.Toast.LENGTH_SHORT).show()
                            }
                            busyIds.remove(req.id)
                        }
                    },
                )
            }
            // This row is inside the non-empty branch, so it appears only when at least one
            // request is listed.
            if (hasMore) {
                GoldDivider(start = 18.dp)
                GoldRow(
                    leadingText = stringResource(R.string.link_show_more),
                    onClick = onShowAll,
                    testTag = "link.requests.more",
                )
            }
        }
    }
}
