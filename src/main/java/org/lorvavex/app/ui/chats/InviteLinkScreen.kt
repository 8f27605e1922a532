package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteJoiner
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.RequestsEntry
import org.lorvavex.app.data.detailActions
import org.lorvavex.app.data.showsRequestsEntry
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.qr.LinkQRCodeSheet
import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.inviteJoiners
import org.lorvavex.app.data.inviteLink
import org.lorvavex.app.ui.common.Notices
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import org.lorvavex.app.data.LinkAction
import org.lorvavex.app.ui.common.CenteredTitleBar
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import org.lorvavex.app.data.LinkStatus
import org.lorvavex.app.data.linkStatuses
import org.lorvavex.app.design.FalconType
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import org.lorvavex.app.data.JoinRequestItem
import org.lorvavex.app.data.approveJoinRequest
import org.lorvavex.app.data.joinRequests
import org.lorvavex.app.data.declineJoinRequest
import org.lorvavex.app.data.SocketEvent
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.design.FalconColors
import kotlin.coroutines.cancellation.CancellationException

private const val LINK_REQUESTS_SHOWN = 20

/** An invite link's detail screen — its status, its joiners and the actions
 *  that can be taken on it. */
@Composable
fun InviteLinkScreen(
    app: AppContainer,
    chatId: String,
    /** Invite link id — the link this screen was opened for. */
    inviteId: String,
    /** Chat kind hint, if known. */
    kindHint: String?,
    /** Chat title. */
    chatName: String,
    onBack: () -> Unit,
    /** Open a person's profile. */
    onOpenProfile: (String) -> Unit,
    /** Open the join-request queue. */
    onOpenRequests: ((String) -> Unit)? = null,
) {
    val c = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Pending join requests, for the requests entry.
    val joinRequests by ChannelsFeature.joinreq1.collectAsState()
    val chatKind = InviteChatKind.from(kindHint)

    // Where this link's join requests live, shared with the edit sheet.
    val requestsPlace = rememberLinkRequestsPlace(app, chatId)
    // Saveable and keyed on inviteId: it survives recreation and resets when the screen is opened
    // for another link, but the handlers can point it at a different link while inviteId stays the
    // same.
    val shownId = rememberSaveable(inviteId) { mutableStateOf(inviteId) }
    // Keyed on inviteId, not shownId, so a move to another shown link keeps the old one on screen
    // until the reload replaces it.
    val link = remember(inviteId) { mutableStateOf<InviteLink?>(null) }
    val loadFailed = remember { mutableStateOf<String?>(null) }
    val joiners = remember(inviteId) { mutableStateOf<List<InviteJoiner>>(emptyList()) }
    val total = remember(inviteId) { mutableStateOf(0) }
    val hasMore = remember(inviteId) { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val ask = remember { mutableStateOf<LinkAsk?>(null) }
    val showsQr = remember { mutableStateOf(false) }
    // Saved with inviteLinkSaver so an open edit sheet comes back with its link after recreation.
    val editing = rememberSaveable(stateSaver = InviteLinkSaver) { mutableStateOf<InviteLink?>(null) }
    val closing = remember { mutableStateOf(false) }

    // Load the shown link; quietly when a link is already on screen.
    LaunchedEffect(shownId.value) {
        // The last argument is the quiet flag: false on first entry, when there is no link yet and
        // the spinner shows, and true on later reloads after shownId changes.
        load(
            app, chatId, shownId, link, loadFailed, joiners, total, hasMore, context, chatKind, onBack,
            closing, link.value != null,
        )
    }

    // Keep the screen current with socket events.
    LaunchedEffect(chatId, shownId.value) {
        // collect does not return on its own; it is cancelled and restarted when chatId or shownId
        // changes, so events are always checked against the current shown link.
        app.socket.events.collect { event ->
            onInviteLinkEvent(
                event, chatId, shownId, app, link, loadFailed, joiners, total, hasMore, context, chatKind,
                onBack, closing,
            )
        }
    }

    val ofLink = link.value  // smart-cast target for closures below

    Column(
        Modifier.fillMaxSize().background(c.chatBarBackground)
            .semantics { testTagsAsResourceId = true }.testTag("link.screen"),
    ) {
        LinkTitleBar(
            title = ofLink?.let {
                // A link without its own title falls back to the main or invite label; the title
                // stays empty while loading.
                it.title ?: stringResource(if (it.isPrimary) R.string.link_title_main else R.string.link_title_invite)
            } ?: "",
            actions = if (ofLink != null) detailActions(ofLink) else emptyList(),
            onBack = onBack,
            onAction = { action ->
                act(context, chatKind, chatName, link, showsQr, editing, ask, action)
            },
        )

        if (ofLink == null) {
            Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
                // A spinner while loading; the error and a retry once loading failed.
                val failure = loadFailed.value
                if (failure == null) {
                    CircularProgressIndicator(color = c.accent)
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(failure, color = c.textSecondary, textAlign = TextAlign.Center)
                        TextButton({
                            // This launches in the composition's scope, so a retry still running
                            // is cancelled when the screen leaves.
                            scope.launch {
                                // Clearing the error first brings the spinner back while the retry
                                // runs; the quiet flag is false because no link is shown.
                                loadFailed.value = null
                                load(
                                    app, chatId, shownId, link, loadFailed, joiners, total, hasMore, context,
                                    chatKind, onBack, closing, false,
                                )
                            }
                        }) {
                            Text(stringResource(R.string.action_retry), color = c.accent)
                        }
                    }
                }
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize().navigationBarsPadding(),
                contentPadding = PaddingValues(top = 8.dp, bottom = 32.dp),
            ) {
                // Stable keys let the list keep each item's state as the requests, joiners and
                // delete items appear or disappear.
                item(key = "link") {
                    LinkBodyBlock(ofLink, link, context, chatKind, chatName, editing, showsQr, ask)
                }
                item(key = "status") {
                    StatusCard(ofLink)
                }

                // Pending join requests made through this link.
                if (showsRequestsEntry(
                        RequestsEntry.LinkScreen, joinRequests, true, ofLink.pendingRequests,
                        linkCreates = ofLink.createsJoinRequest, canJoiners = ofLink.can.joiners,
                    )
                ) {
                    item(key = "requests") {
                        LinkRequestsItem(app, chatId, ofLink, chatKind, onOpenProfile, onOpenRequests)
                    }
                }

                // Who has joined through this link.
                if (ofLink.can.joiners) item(key = "joiners") {
                    LinkJoinersBlock(
                        chatKind, onOpenProfile, joiners, scope, app, chatId, shownId, total, hasMore,
                        context, loadingMore,
                    )
                }

                if (ofLink.can.delete) item(key = "delete") {
                    GoldGap(22.dp)
                    GoldCard {
                        DangerRow(stringResource(R.string.link_delete), "link.delete") {
                            // Deleting only opens a confirmation; nothing is removed until the
                            // dialog is answered.
                            ask.value = LinkAsk.Delete(ofLink)
                        }
                    }
                }
            }
        }
    }

    val currentAsk = ask.value
    if (currentAsk != null) {
        // currentAsk is captured so the confirm action answers the ask that was shown, even if
        // ask.value changes before it runs.
        LinkAskDialog(currentAsk, chatKind, { ask.value = null }) {
            confirmAsk(currentAsk, ask) {
                confirm(scope, link, app, chatId, context, joiners, total, hasMore, shownId, chatKind, onBack, closing, it)
            }
        }
    }
    val shownQr = ofLink
    // The sheet needs both the flag and a loaded link; while the link is null it stays hidden even
    // if the flag is still set.
    if (showsQr.value && shownQr != null) {
        LinkQRCodeSheet(
            shownQr.link, chatName, inviteQrTitle(chatKind),
            { shareInvite(context, chatKind, chatName, shownQr.link) },
            { showsQr.value = false },
            shownQr.title,
        )
    }
    val toEdit = editing.value
    if (toEdit != null) {
        // A save closes the sheet and shows the returned link in place of the old one.
        InviteLinkEditSheet(
            app, chatId, chatKind, toEdit,
            { editing.value = null; link.value = it },
            { onLinkRevoked(context, editing, link, it) },
            { editing.value = null },
            requestsPlace,
        )
    }
}

private fun getQuery(state: MutableState<String>): String = state.value
private fun setQuery(state: MutableState<String>, value: String) { state.value = value }
private fun getLink(state: MutableState<InviteLink?>): InviteLink? = state.value
private fun setLink(state: MutableState<InviteLink?>, value: InviteLink?) { state.value = value }
private fun getErrorText(state: MutableState<String?>): String? = state.value
private fun setErrorText(state: MutableState<String?>, value: String?) { state.value = value }
private fun getJoiners(state: MutableState<List<InviteJoiner>>): List<InviteJoiner> = state.value
private fun setJoiners(state: MutableState<List<InviteJoiner>>, value: List<InviteJoiner>) { state.value = value }
private fun getTotal(state: MutableState<Int>): Int = state.value
private fun setTotal(state: MutableState<Int>, value: Int) { state.value = value }
private fun getHasMore(state: MutableState<Boolean>): Boolean = state.value
private fun setHasMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getAsk(state: MutableState<LinkAsk>): LinkAsk = state.value
private fun isAskShown(state: MutableState<Boolean>): Boolean = state.value
private fun setAskShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getCreatedLink(state: MutableState<InviteLink?>): InviteLink? = state.value
private fun isClosed(state: MutableState<Boolean>): Boolean = state.value
private fun setClosed(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Closes the links sheet once; later calls do nothing. */
private fun close(onDismiss: () -> Unit, closed: MutableState<Boolean>) {
    // The flag is set before onDismiss runs, so a call made from inside onDismiss returns early.
    if (isClosed(closed)) return
    setClosed(closed, true)
    onDismiss()
}

private suspend fun loadJoiners(
    container: AppContainer,
    chatId: String,
    query: MutableState<String>,
    joiners: MutableState<List<InviteJoiner>>,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
) {
    // Any failure is passed on to the caller, and the earlier joiners, total and hasMore stay as
    // they were. All three are set together only on success.
    container.api.inviteJoiners(chatId, getQuery(query)).let {
        setJoiners(joiners, it.joiners)
        setTotal(total, it.total)
        setHasMore(hasMore, it.hasMore)
    }
}

private suspend fun load(
    container: AppContainer,
    chatId: String,
    query: MutableState<String>,
    link: MutableState<InviteLink?>,
    error: MutableState<String?>,
    joiners: MutableState<List<InviteJoiner>>,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    context: Context,
    kind: InviteChatKind,
    onDismiss: () -> Unit,
    closed: MutableState<Boolean>,
    messageOnFailure: Boolean,
) {
    // The current query text goes to the link request and, on success, to the joiner request too.
    runCatching { container.api.inviteLink(chatId, getQuery(query)) }
        .onSuccess {
            setLink(link, it)
            // Clears any inline error left by an earlier failed load so it does not stay beside
            // the new link.
            setErrorText(error, null)
            // Joiners are fetched only when the link allows it; otherwise the joiner state keeps
            // its previous value.
            if (it.can.joiners) {
                runCatching { loadJoiners(container, chatId, query, joiners, total, hasMore) }
                    .onFailure { e ->
                        if (e !is CancellationException && !messageOnFailure) {
                            Notices.show(e.inviteText(context, kind, R.string.links_load_failed))
                        }
                    }
            }
        }
        .onFailure {
            // A 404 or 403 closes the sheet with a notice.
            when ((it as? ApiException)?.status ?: 0) {
                // Failures that are not an ApiException count as status 0, so they always fall
                // through to the else branch.
                404, 403 -> {
                    Notices.show(it.inviteText(context, kind, R.string.links_load_failed))
                    close(onDismiss, closed)
                }
                else -> if (getLink(link) == null) {
                    setErrorText(error, it.inviteText(context, kind, R.string.links_load_failed))
                } else if (!messageOnFailure) {
                    // With a link already shown, a failure only raises a notice.
                    Notices.show(it.inviteText(context, kind, R.string.links_load_failed))
                }
            }
        }
}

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
        { onViewRequests?.invoke(link.id) },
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
        leading = {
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
        trailing = { MoreButton("link.more", actions, onAction) },
        sideWidth = goldPageBarSide(false),
        padding = PaddingValues(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 8.dp),
        titleColor = cc.textPrimary,
    )
}

 @Composable
 private fun LinkBlock(link: InviteLink, onAction: (LinkAction) -> Unit) {
     GoldCard {
         Column(
             Modifier.fillMaxWidth().padding(14.dp),
             verticalArrangement = Arrangement.spacedBy(12.dp),
         ) {
             // A link that no longer works is still shown, only dimmed. The field has no trailing
             // control, so its tap handler does nothing.
             LinkField(
                 url = link.link,
                 tag = "link.url",
                 moreTag = null,
                 actions = emptyList(),
                 onAction = {},
                 dim = !link.kind.works,
             )
             // The copy/share capsules are only offered when the link works.
             if (link.kind.works) {
                 LinkCapsules(
                     copyTag = "link.copy",
                     shareTag = "link.share",
                     onCopy = { onAction(LinkAction.Copy) },
                     onShare = { onAction(LinkAction.Share) },
                 )
             }
         }
     }
 }

// --- Status ---
/**
 * The status card: one line per active fact, a hairline between them.
 *
 * Plainly **one** card whose text lines are separated by gold hairlines. The card is not
 * titled.
 */
@Composable
private fun StatusCard(link: InviteLink) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val lines = linkStatuses(link)
    // Returning before GoldGap means an invite with no status facts gets neither the gap nor an
    // empty card.
    if (lines.isEmpty()) return
    GoldGap()
    GoldCard(Modifier.testTag("link.status")) {
        // The divider is drawn before every line except the first, so hairlines only separate
        // lines and never frame the card.
        lines.forEachIndexed { i, line ->
            if (i > 0) GoldDivider(start = 14.dp)
            // Each status maps to its text, optional test tag and colour. An Expired line with no
            // date fills its placeholder with an empty string, and trim() strips the blank left at
            // the ends. A Revoked line with no date uses its own string instead.
            val (text, tag, tone) =
                when (line) {
                    // The test tag is attached to the uses line only.
                    is LinkStatus.TotalJoins ->
                        Triple(context.getString(R.string.link_uses_total, line.count), "link.uses", colors.textPrimary)
                    is LinkStatus.SpotsLeft ->
                        Triple(context.getString(R.string.link_spots_left, line.count), null, colors.textPrimary)
                    LinkStatus.NoSpots ->
                        Triple(context.getString(R.string.link_spots_none), null, colors.danger)
                    is LinkStatus.Until ->
                        Triple(
                            context.getString(R.string.link_state_until, inviteDateTime(context, line.at)),
                            null,
                            colors.textPrimary,
                        )
                    is LinkStatus.Expired ->
                        Triple(
                            context.getString(R.string.link_state_expired, line.at?.let { inviteShortDate(context, it) } ?: "")
                                .trim(),
                            null,
                            colors.danger,
                        )
                    is LinkStatus.Revoked ->
                        Triple(
                            line.at?.let { context.getString(R.string.link_state_revoked, inviteShortDate(context, it)) }
                                ?: context.getString(R.string.link_state_revoked_nodate),
                            null,
                            colors.danger,
                        )
                    LinkStatus.Orphaned ->
                        Triple(context.getString(R.string.link_state_orphaned), null, colors.danger)
                }
            // Only lines that carry a tag get a testTag modifier. The rest add an empty Modifier.
            Text(
                text = text,
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 13.dp)
                        .then(if (tag != null) Modifier.testTag(tag) else Modifier),
                color = tone,
                style = FalconType.subheadline,
            )
        }
    }
}

@Composable
private fun JoinersSection(kind: InviteChatKind, total: Int, joiners: List<InviteJoiner>, hasMore: Boolean, loadingMore: Boolean, onOpen: (String) -> Unit, onMore: () -> Unit) {
    val colors = Falcon.colors
    // The count in the header is the total passed in, not joiners.size, because the list holds
    // only the pages loaded so far.
    val header =
        stringResource(
            if (kind == InviteChatKind.Group) R.string.link_joiners_group else R.string.link_joiners_channel,
            total,
        )
    GoldHeader(header, modifier = Modifier.testTag("link.joiners"))
    GoldCard {
        joiners.forEachIndexed { i, joiner ->
            if (i > 0) GoldDivider(start = 14.dp)
            // Tapping a joiner hands that joiner's userId to onOpen.
            Text(
                joiner.user.displayName,
                Modifier.fillMaxWidth()
                    .clickable { onOpen(joiner.user.id) }
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                color = colors.textPrimary,
                style = FalconType.subheadline,
            )
        }
        if (hasMore) {
            // The hairline goes above the "more" row only when joiner rows sit above it. When it
            // is the card's first row, it gets no leading divider.
            if (joiners.isNotEmpty()) GoldDivider(start = 14.dp)
            // Further joiners are loaded on tap; the row is inert while a page is loading.
            Text(
                stringResource(R.string.link_joiners_more),
                Modifier.fillMaxWidth()
                    .clickable(enabled = !loadingMore, onClick = onMore)
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                color = colors.textPrimary,
                style = FalconType.subheadline,
            )
        }
    }
    GoldFooter(
        stringResource(if (kind == InviteChatKind.Group) R.string.link_joiners_footer_group else R.string.link_joiners_footer_channel),
    )
}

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
                inviteId = inviteLink.id,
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
                    item = req,
                    busy = busyIds.containsKey(req.id),
                    onOpenProfile = { onPickUser(req.user.id) },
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
                    onDecline = {
                        scope.launch {
                            busyIds[req.id] = null
                            runCatching {
                                container.api.declineJoinRequest(chatId, req.id)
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
                    stringResource(R.string.link_show_more),
                    "link.requests.more",
                    onClick = onShowAll,
                )
            }
        }
    }
}

/** A socket event about this chat's links or requests reloads the shown link quietly. */
private suspend fun onInviteLinkEvent(
    event: SocketEvent,
    chatId: String,
    shownId: MutableState<String>,
    app: AppContainer,
    link: MutableState<InviteLink?>,
    loadFailed: MutableState<String?>,
    joiners: MutableState<List<InviteJoiner>>,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    context: Context,
    kind: InviteChatKind,
    onBack: () -> Unit,
    closing: MutableState<Boolean>,
) {
    val forChat = when (event) {
        is SocketEvent.InviteLinksChanged -> event.chatId
        is SocketEvent.InviteLinkUsed -> event.chatId
        is SocketEvent.JoinRequestsChanged -> event.chatId
        else -> null
    }
    if (forChat == chatId) {
        load(app, chatId, shownId, link, loadFailed, joiners, total, hasMore, context, kind, onBack, closing, true)
    }
}

/** The link card; its actions go to the screen's link-action handler. */
@Composable
private fun LinkBodyBlock(
    shown: InviteLink,
    link: MutableState<InviteLink?>,
    context: Context,
    kind: InviteChatKind,
    chatName: String,
    editing: MutableState<InviteLink?>,
    showsQr: MutableState<Boolean>,
    ask: MutableState<LinkAsk?>,
) {
    LinkBlock(shown) { act(context, kind, chatName, link, showsQr, editing, ask, it) }
}

/** Who joined by the link, with a row that loads the next page. */
@Composable
private fun LinkJoinersBlock(
    kind: InviteChatKind,
    onOpenProfile: (String) -> Unit,
    joiners: MutableState<List<InviteJoiner>>,
    scope: CoroutineScope,
    app: AppContainer,
    chatId: String,
    shownId: MutableState<String>,
    total: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    context: Context,
    loadingMore: MutableState<Boolean>,
) {
    JoinersSection(kind, total.value, joiners.value, hasMore.value, loadingMore.value, onOpenProfile) {
        loadMore(scope, joiners, loadingMore, app, chatId, shownId, total, hasMore, context, kind)
    }
}
