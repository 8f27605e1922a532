package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteJoiner
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.LinkAction
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.CenteredTitleBar
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.Notices

// List item holding the link card; card actions go to the screen's link-action handler.
@Composable
private fun LinkBlockItem(link: InviteLink, onLinkAction: (LinkAction) -> Unit) {
    LinkBlock(link, onLinkAction)
}

// List item holding the join requests; opening them hands on the link id.
@Composable
private fun LinkRequestsItem(
    container: AppContainer,
    chatId: String,
    link: InviteLink,
    kind: InviteChatKind,
    onUserClick: (String) -> Unit,
    onViewRequests: ((String) -> Unit)?,
) {
    LinkRequestsSection(
        container,
        chatId,
        link,
        kind,
        onUserClick,
        onViewRequests?.let { open -> { open(link.id) } },
    )
}

// List item holding the joiners list with its filter and paging state.
@Composable
private fun JoinersItem(
    chatKind: InviteChatKind,
    onSelectFilter: (String) -> Unit,
    joiners: MutableState<List<InviteJoiner>>,
    selectedFilter: MutableState<Int>,
    canLoadMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    onLoadJoiners: () -> Unit,
) {
    // Reading each state's value here makes this item recompose whenever the list, filter or
    // paging flags change.
    JoinersSection(
        chatKind,
        selectedFilter.value,
        joiners.value,
        canLoadMore.value,
        loading.value,
        onSelectFilter,
        onLoadJoiners,
    )
}

// Closes the ask dialog, then runs the confirmed action.
private fun confirmAsk(ask: LinkAsk, askState: MutableState<LinkAsk?>, confirm: (LinkAsk) -> Unit) {
    // The dialog state is cleared before the action runs, so an action that opens a new ask keeps
    // its value instead of having it wiped.
    askState.value = null
    confirm(ask)
}

private fun shareLink(context: Context, kind: InviteChatKind, chatId: String, link: InviteLink) {
    shareInvite(context, kind, chatId, link.link)
}

// Clears the pending revoke, shows the revoked link and tells the user.
private fun onLinkRevoked(
    context: Context,
    revoking: MutableState<InviteLink?>,
    current: MutableState<InviteLink?>,
    revoked: InviteLink,
) {
    revoking.value = null
    current.value = revoked
    // This is plain code outside composition, so the text comes from the Context rather than from
    // stringResource.
    val done = context.getString(R.string.links_revoked_done)
    Notices.show(done)
}

@Composable
private fun LinkTitleBar(
    title: String,
    actions: List<LinkAction>,
    onBack: () -> Unit,
    onAction: (LinkAction) -> Unit,
) {
    val cc = Falcon.colors
    CenteredTitleBar(
        title = title,
        navigationIcon = {
            GoldCircleButton(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                stringResource(R.string.a11y_back),
                onBack,
                Modifier.testTag("page.back"),
                42.dp,
                26.dp,
                GoldButtonStyle.Chrome,
            )
        },
        actions = { MoreButton("link.more", actions, onAction) },
        sideWidth = goldPageBarSide(false),
        contentPadding = PaddingValues(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 8.dp),
        titleColor = cc.textPrimary,
    )
}

@Composable
private fun LinkBlock(link: InviteLink, onAction: (LinkAction) -> Unit) {
    GoldCard {
        if (link.pending) {
            Text(
                text = stringResource(R.string.links_pending_note),
                color = Falcon.colors.textSecondary,
                style = Falcon.type.footnote,
                modifier = Modifier.padding(bottom = 10.dp),
            )
        }
        // When the link string is empty, the no-link text is shown in its place.
        RevealCopyRow(link.link, empty = stringResource(R.string.links_no_link))
        // The footer line is shown only when there is a limit or an approval rule to describe.
        if (link.usageLimit != null || link.requiresApproval) {
            Text(
                text = buildString {
                    // Only the text before the first ": " of the formatted limit string is kept,
                    // so the 0 and the limit only fill placeholders; if the string has no ": ",
                    // all of it is kept.
                    link.usageLimit?.let { append(stringResource(R.string.links_usage_limit, 0, it).substringBefore(": ")).append(" · ") }
                    if (link.requiresApproval) append(stringResource(R.string.links_approval))
                },
                color = Falcon.colors.textSecondary,
                style = Falcon.type.footnote,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
