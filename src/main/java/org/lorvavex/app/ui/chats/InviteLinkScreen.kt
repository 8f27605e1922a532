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
        inviteLoad(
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
                inviteLinkAct(context, chatKind, chatName, link, showsQr, editing, ask, action)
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
                                inviteLoad(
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
                        createsJoinRequest = ofLink.createsJoinRequest, canSeeJoiners = ofLink.can.joiners,
                    )
                ) {
                    item(key = "requests") {
                        LinkRequestsEntry(app, chatId, ofLink, chatKind, onOpenProfile, onOpenRequests)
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
            answerLinkAsk(
                currentAsk, ask, scope, link, app, chatId, context, joiners, total, hasMore, shownId,
                chatKind, onBack, closing,
            )
        }
    }
    val shownQr = ofLink
    // The sheet needs both the flag and a loaded link; while the link is null it stays hidden even
    // if the flag is still set.
    if (showsQr.value && shownQr != null) {
        LinkQRCodeSheet(
            shownQr.link, chatName, inviteQrTitle(chatKind),
            { shareInviteLink(context, chatKind, chatName, shownQr) },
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
            { onInviteLinkReplaced(context, editing, link, it) },
            { editing.value = null },
            requestsPlace,
        )
    }
}
