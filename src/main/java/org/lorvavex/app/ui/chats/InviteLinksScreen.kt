/*
 * Renders the invite-link management screen for one chat and keeps it in step with the server. The
 * loaded InviteLinksOverview lives in Compose state and is refilled by load(). load() runs on
 * resume, on socket events for this chat, on pull-to-refresh, on retry and after every change:
 * reset, revoke, delete revoked, and closing the editor. Row actions go through act(), which
 * copies or shares right away or sets the ask, qrPair or editTarget state. That state drives the
 * confirmation dialog, QR sheet and editor sheet drawn after the column. The private helpers below
 * lay out the main-link card, the additional-links card and the paged revoked list.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelLinks
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.InviteLinksOverview
import org.lorvavex.app.data.LinkAction
import org.lorvavex.app.data.LinkRequestsBadge
import org.lorvavex.app.data.MainLinkBlock
import org.lorvavex.app.data.RequestsEntry
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.data.deleteRevokedInviteLinks
import org.lorvavex.app.data.inviteLinks
import org.lorvavex.app.data.inviteLinksLayout
import org.lorvavex.app.data.linkRequestsBadge
import org.lorvavex.app.data.mainActions
import org.lorvavex.app.data.resetPrimaryInviteLink
import org.lorvavex.app.data.revokeInviteLink
import org.lorvavex.app.data.rowActions
import org.lorvavex.app.data.showsRequestsEntry
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.PillStyle
import org.lorvavex.app.ui.qr.LinkQRCodeSheet

/** Page size before the revoked links list asks for "Show more". */
const val REVOKED_PAGE = 20

/** Invite links of one chat: the main link, additional links, other admins'
 *  links and revoked links. The structure comes from [inviteLinksLayout];
 *  this file only renders it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteLinksScreen(
    app: AppContainer,
    chatId: String,
    kindHint: String?,
    chatName: String,
    onBack: () -> Unit,
    onOpenLink: (String) -> Unit,
    onOpenAdmin: (String) -> Unit,
    onOpenRequests: (() -> Unit)? = null,
) {
    val colors = Falcon.colors
    // Collected as state, so a change to this flag recomposes the screen. It feeds
    // showsRequestsEntry and every row's linkRequestsBadge.
    val requestsEnabled by ChannelsFeature.joinreq1.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val feedback = rememberHaptics()

    // Keyed by chatId, so moving to another chat drops the old links and shows the spinner again
    // instead of the previous chat's list.
    var overview by remember(chatId) { mutableStateOf<InviteLinksOverview?>(null) }
    // Non-null once the first load failed — the screen shows a retry state
    // instead of spinning forever.
    var loadFailed by remember(chatId) { mutableStateOf<String?>(null) }
    // Unlike overview and loadFailed, these four are remembered without a key, so they keep their
    // values if chatId changes in the same composition.
    var refreshing by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // A non-null value shows LinkAskDialog; confirming or dismissing it sets this back to null.
    var ask by remember { mutableStateOf<LinkAsk?>(null) }
    // First is the text encoded in the QR sheet, second an optional title passed as the sheet's
    // last argument; null hides the sheet.
    var qrPair by remember { mutableStateOf<Pair<String, String?>?>(null) }
    // The editor survives rotation/process death.
    var editTarget by rememberSaveable(stateSaver = EditTargetSaver) {
        mutableStateOf<EditTarget?>(null)
    }
    // Set once the screen starts closing, so onBack fires only once.
    var closing by remember { mutableStateOf(false) }
    fun closeScreen() {
        if (closing) return
        closing = true
        onBack()
    }
    // Recomputed on every recomposition: until the first load succeeds it comes from kindHint,
    // afterwards from the server's overview.kind.
    val kind = InviteChatKind.from(overview?.kind ?: kindHint)

    // quiet only decides whether a refresh failure is announced while links are already shown. A
    // failure before anything loaded always lands in loadFailed. Example: quiet = true, overview
    // present, network error, so nothing changes on screen.
    suspend fun load(quiet: Boolean) {
        val loaded = runCatching { app.api.inviteLinks(chatId) }
        val failure = loaded.exceptionOrNull()
        // runCatching also catches cancellation. Rethrowing it means a load cancelled by pausing
        // the screen does not write loadFailed or show a notice.
        if (failure is CancellationException) throw failure
        if (failure == null) {
            // getOrThrow cannot throw here because failure is null; a success also clears any
            // earlier retry state.
            overview = loaded.getOrThrow()
            loadFailed = null
            return
        }
        // Access denied: leave the screen instead of showing an error state.
        if (failure is ApiException && failure.status == 403) {
            Notices.show(failure.inviteText(context, kind, R.string.links_load_failed))
            closeScreen()
            return
        }
        if (overview == null) {
            // First load failed → retry state. A refresh failure keeps the
            // links that are already on screen and reports the error instead.
            loadFailed = failure.inviteText(context, kind, R.string.links_load_failed)
        } else if (!quiet) {
            Notices.show(failure.inviteText(context, kind, R.string.links_load_failed))
        }
    }

    // The busy flag blocks a second reset while one is in flight and also disables and spins the
    // Create button. It is cleared only after the follow-up reload finishes.
    fun resetPrimary() {
        if (busy) return
        busy = true
        scope.launch {
            runCatching { app.api.resetPrimaryInviteLink(chatId) }
                .onSuccess { reset ->
                    FalconHaptics.success(feedback)
                    // Patches the new primary into the current overview right away, so it shows
                    // even if the reload below fails. If overview is still null this leaves it
                    // null.
                    overview = overview?.copy(primary = reset.primary)
                    // The previous link is gone; forget it when it is the code
                    // stored for this chat.
                    reset.previous?.code?.let { buried ->
                        if (ChannelLinks.code(context, chatId) == buried) {
                            ChannelLinks.forget(context, chatId)
                        }
                    }
                    Notices.show(context.getString(R.string.links_reset_done))
                }
                .onFailure {
                    Notices.show(
                        it.inviteText(
                            context,
                            kind,
                            R.string.links_action_failed,
                        ),
                    )
                }
            // Reloads after success and after failure alike, so the list matches the server.
            // Because overview is present, a failure of this reload stays silent.
            load(quiet = true)
            busy = false
        }
    }

    // There is no busy guard here; each confirmed revoke launches its own request and its own
    // reload.
    fun revoke(link: InviteLink) {
        scope.launch {
            runCatching { app.api.revokeInviteLink(chatId, link.id) }
                .onSuccess { Notices.show(context.getString(R.string.links_revoked_done)) }
                .onFailure {
                    Notices.show(
                        it.inviteText(
                            context,
                            kind,
                            R.string.links_action_failed,
                        ),
                    )
                }
            load(quiet = true)
        }
    }

    // Success shows no notice, only the reload that empties the revoked section; failure shows the
    // action-failed notice.
    fun deleteAll() {
        scope.launch {
            runCatching { app.api.deleteRevokedInviteLinks(chatId) }
                .onFailure {
                    Notices.show(
                        it.inviteText(
                            context,
                            kind,
                            R.string.links_action_failed,
                        ),
                    )
                }
            load(quiet = true)
        }
    }

    // Copy and Share act at once. Qr and Edit only set state that the sheets at the end of the
    // screen read. Reset and Revoke go through the confirmation dialog first, with askRevoke
    // choosing the LinkAsk for the given link.
    fun act(link: InviteLink, action: LinkAction) {
        when (action) {
            LinkAction.Copy -> copyInvite(context, link.link)
            LinkAction.Share -> shareInvite(context, kind, chatName, link.link)
            LinkAction.Qr -> qrPair = link.link to link.title
            LinkAction.Edit -> editTarget = EditTarget.Existing(link)
            LinkAction.Reset -> ask = LinkAsk.Reset
            LinkAction.Revoke -> ask = askRevoke(link)
        }
    }

    // Reload whenever the screen is resumed; the job ends with the pause.
    LifecycleResumeEffect(chatId) {
        // This is also the first load, since nothing else loads while overview is null. The job
        // runs in the composition scope, not the effect, so the explicit cancel on pause is what
        // stops it.
        val job = scope.launch { load(quiet = true) }
        onPauseOrDispose { job.cancel() }
    }

    // Server push: refresh when an event for this chat arrives.
    LaunchedEffect(chatId) {
        // Restarts when chatId changes. Event types other than the four listed map to null, which
        // never equals the non-null chatId, so they are ignored.
        app.socket.events.collect { event ->
            val forChat = when (event) {
                is SocketEvent.InviteLinksChanged -> event.chatId
                is SocketEvent.InviteLinkUsed -> event.chatId
                is SocketEvent.JoinRequestsChanged -> event.chatId
                is SocketEvent.ChatChanged -> event.chatId
                else -> null
            }
            // load runs inside the collector, so events are handled one after another, not in
            // parallel. quiet keeps push refreshes from raising error notices.
            if (forChat == chatId) load(quiet = true)
        }
    }

    val modifier = Modifier
        .fillMaxSize()
        .background(colors.chatBarBackground)
        // Exposes the test tags below as resource ids for UI automation.
        .semantics { testTagsAsResourceId = true }
        .testTag("links.screen")

    Column(modifier) {
        Box(Modifier.testTag("links.header")) {
            GoldPageBar(stringResource(R.string.links_title), onBack)
        }

        // With no overview yet the screen shows a spinner, or the retry text once loadFailed is
        // set; otherwise it shows the link list.
        when (val current = overview) {
            null -> Box(
                Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                val failed = loadFailed
                if (failed == null) {
                    CircularProgressIndicator(color = colors.accent)
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(failed, color = colors.textSecondary, textAlign = TextAlign.Center)
                        // Clearing loadFailed first brings back the spinner during the retry.
                        // Although quiet is false, overview is still null, so a new failure goes
                        // back to loadFailed rather than a notice.
                        TextButton(onClick = {
                            loadFailed = null
                            scope.launch { load(quiet = false) }
                        }) {
                            Text(stringResource(R.string.action_retry), color = colors.accent)
                        }
                    }
                }
            }

            else -> {
                // Recomputed from the current overview on each recomposition; it decides which
                // sections and rows exist below.
                val layout = inviteLinksLayout(current)
                PullToRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = {
                        refreshing = true
                        scope.launch {
                            // load catches its own errors apart from cancellation, so the
                            // indicator is also cleared after a failed refresh.
                            load(quiet = true)
                            refreshing = false
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            // Edge-to-edge: the last rows sit above the gesture nav.
                            .navigationBarsPadding(),
                        contentPadding = PaddingValues(bottom = 32.dp),
                    ) {
                        if (layout.hiddenBanner) {
                            item("hidden") {
                                Text(
                                    stringResource(R.string.links_hidden_banner),
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    color = Falcon.colors.textSecondary,
                                )
                            }
                        }
                        // A missing requests block counts as zero pending.
                        val pending = current.requests?.pending ?: 0
                        // The requests row exists only when the caller passed onOpenRequests and
                        // showsRequestsEntry agrees; it shows the pending count as its value.
                        if (onOpenRequests != null &&
                            showsRequestsEntry(RequestsEntry.LinksScreen, requestsEnabled, true, pending)
                        ) {
                            item("requests") {
                                GoldGap(8.dp)
                                GoldCard {
                                    GoldRow(
                                        stringResource(R.string.joinreq_title),
                                        "links.requests",
                                        icon = Icons.Filled.PersonAdd,
                                        value = pending.toString(),
                                        onClick = onOpenRequests,
                                    )
                                }
                            }
                        }
                        // Every item uses a fixed string key, and LazyColumn rejects duplicate
                        // keys, so each section may appear only once in this list.
                        item("intro") { LinksIntro(kind) }
                        item("main") {
                            // For a public address only Copy, Share and Qr do anything, and its QR
                            // has no title. An invite main link goes through act, so its reset and
                            // revoke still ask for confirmation. The Create button calls
                            // resetPrimary, so creating the main link uses the reset request.
                            MainLinkSection(
                                block = layout.main,
                                kind = kind,
                                busy = busy,
                                onAction = { action ->
                                    when (val main = layout.main) {
                                        is MainLinkBlock.Public -> when (action) {
                                            LinkAction.Copy -> copyInvite(context, main.url)
                                            LinkAction.Share -> shareInvite(context, kind, chatName, main.url)
                                            LinkAction.Qr -> qrPair = main.url to null
                                            else -> Unit
                                        }

                                        is MainLinkBlock.Invite -> act(main.link, action)
                                        is MainLinkBlock.Create -> Unit
                                    }
                                },
                                onOpen = {
                                    (layout.main as? MainLinkBlock.Invite)?.let { onOpenLink(it.link.id) }
                                },
                                onCreate = ::resetPrimary,
                            )
                        }
                        // The badge lambda tells linkRequestsBadge whether the chat has a
                        // non-blank public URL.
                        additionalSection(
                            canCreate = layout.canCreate,
                            primaryRow = layout.primaryRow,
                            mine = layout.mine,
                            onCreate = { editTarget = EditTarget.New },
                            onOpen = onOpenLink,
                            onAction = ::act,
                            badge = { link -> linkRequestsBadge(link, requestsEnabled, !current.publicUrl.isNullOrBlank()) },
                        )
                        if (layout.others.isNotEmpty()) {
                            item("others.header") {
                                GoldHeader(stringResource(R.string.links_section_others))
                            }
                            item("others") {
                                GoldCard(Modifier.testTag("links.others")) {
                                    layout.others.forEachIndexed { index, admin ->
                                        if (index > 0) GoldDivider(62.dp)
                                        OtherAdminRow(admin, { onOpenAdmin(admin.admin.id) })
                                    }
                                }
                            }
                        }
                        if (layout.revoked.isNotEmpty()) {
                            item("revoked.header") {
                                GoldHeader(stringResource(R.string.links_section_revoked))
                            }
                            item("revoked") {
                                // Delete All always asks first; the confirmation's DeleteAll
                                // carries null here.
                                RevokedSection(
                                    links = layout.revoked,
                                    onDeleteAll = { ask = LinkAsk.DeleteAll(null) },
                                    onOpen = onOpenLink,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    ask?.let { pending ->
        LinkAskDialog(
            pending,
            kind,
            { ask = null },
        ) {
            // ask is cleared before dispatching, so the dialog closes while the request runs. A
            // Delete confirmation does nothing on this screen.
            ask = null
            when (pending) {
                LinkAsk.Reset -> resetPrimary()
                is LinkAsk.Revoke -> revoke(pending.link)
                is LinkAsk.RevokeOther -> revoke(pending.link)
                is LinkAsk.DeleteAll -> deleteAll()
                is LinkAsk.Delete -> Unit
            }
        }
    }

    // code is either an invite link or the public URL; the sheet's share button shares that same
    // text.
    qrPair?.let { (code, title) ->
        LinkQRCodeSheet(
            code,
            chatName,
            inviteQrTitle(kind),
            { shareInvite(context, kind, chatName, code) },
            { qrPair = null },
            title,
        )
    }

    val editing = editTarget
    if (editing != null) {
        // Editing an EditTarget.Existing passes its link; EditTarget.New passes null, which opens
        // the editor for a new link.
        val link = (editing as? EditTarget.Existing)?.link
        // Before the first load both flags read as false.
        val joinByRequest = overview?.requests?.joinByRequest == true
        val hasPublic = !overview?.publicUrl.isNullOrBlank()
        InviteLinkEditSheet(
            app,
            chatId,
            kind,
            link,
            { _ ->
                editTarget = null
                // The first callback closes the editor and reloads quietly.
                scope.launch { load(quiet = true) }
            },
            { _ ->
                editTarget = null
                // The second callback handles a link revoked from inside the editor: it closes the
                // sheet, shows the revoked notice and reloads. The third only closes the sheet,
                // with no reload.
                Notices.show(context.getString(R.string.links_revoked_done))
                scope.launch { load(quiet = true) }
            },
            { editTarget = null },
            LinkRequestsPlace(joinByRequest, hasPublic),
        )
    }
}

// ---------- Rows ----------

/** The chat's public address when it has one, otherwise its main invite
 *  link, or a button that creates it. */
@Composable
private fun MainLinkSection(
    block: MainLinkBlock,
    kind: InviteChatKind,
    busy: Boolean,
    onAction: (LinkAction) -> Unit,
    onOpen: () -> Unit,
    onCreate: () -> Unit,
) {
    // The header depends only on the block type: the public-address title for Public, the invite
    // title for Invite and Create.
    GoldHeader(
        stringResource(
            if (block is MainLinkBlock.Public) R.string.links_section_public else R.string.links_section_invite
        ),
    )
    GoldCard {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (block) {
                is MainLinkBlock.Public -> {
                    LinkField(
                        block.url,
                        "links.public.link",
                        "links.main.more",
                        mainActions(block),
                        onAction,
                    )
                    LinkCapsules(
                        "links.main.copy",
                        "links.main.share",
                        { onAction(LinkAction.Copy) },
                        { onAction(LinkAction.Share) },
                    )
                }

                is MainLinkBlock.Invite -> {
                    LinkField(
                        block.link.link,
                        "links.main.link",
                        "links.main.more",
                        mainActions(block),
                        onAction,
                    )
                    LinkCapsules(
                        "links.main.copy",
                        "links.main.share",
                        { onAction(LinkAction.Copy) },
                        { onAction(LinkAction.Share) },
                    )
                    // Shows the link's use count; tapping it calls onOpen, which opens this link's
                    // details.
                    JoinedCounter(kind, block.link.uses, "links.main.joined", onOpen)
                }

                is MainLinkBlock.Create -> GoldPillButton(
                    stringResource(R.string.links_create),
                    onCreate,
                    PillStyle.Filled,
                    Modifier
                        .fillMaxWidth()
                        .testTag("links.main.create"),
                    busy = busy,
                    enabled = block.enabled && !busy,
                )
            }
        }
    }
}

/** "Create an additional invite link" + the owned primary row + every other
 *  own link, inside one card with gold divider insets. */
private fun LazyListScope.additionalSection(
    canCreate: Boolean,
    primaryRow: InviteLink?,
    mine: List<InviteLink>,
    onCreate: () -> Unit,
    onOpen: (String) -> Unit,
    onAction: (InviteLink, LinkAction) -> Unit,
    badge: (InviteLink) -> LinkRequestsBadge?,
) {
    // Emits three lazy items. All own rows sit inside the single "additional" item, so the card is
    // laid out as one list item rather than one item per row.
    item("additional.header") {
        GoldHeader(stringResource(R.string.links_section_additional))
    }
    item("additional") {
        GoldCard {
            // Always drawn first, so every row after it gets a leading divider.
            CreateLinkRow(canCreate, "links.create", onCreate)
            // The owned primary row comes first, under its own label.
            if (primaryRow != null) {
                GoldDivider(64.dp)
                Box(Modifier.testTag("links.primaryRow")) {
                    InviteLinkRow(
                        primaryRow,
                        rowActions(primaryRow),
                        { onOpen(primaryRow.id) },
                        { onAction(primaryRow, it) },
                        stringResource(R.string.links_primary_row),
                        badge(primaryRow) ?: LinkRequestsBadge(false, 0),
                    )
                }
            }
            mine.forEach { link ->
                GoldDivider(64.dp)
                InviteLinkRow(
                    link,
                    rowActions(link),
                    { onOpen(link.id) },
                    { onAction(link, it) },
                    badge = badge(link) ?: LinkRequestsBadge(false, 0),
                )
            }
        }
    }
    item("additional.footer") {
        Text(
            stringResource(R.string.links_additional_footer),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = Falcon.colors.textSecondary,
        )
    }
}

/** Revoked links with a "Delete all" row. Bounded to [REVOKED_PAGE];
 *  "Show more" grows the page. */
@Composable
fun RevokedSection(
    links: List<InviteLink>,
    onDeleteAll: () -> Unit,
    onOpen: (String) -> Unit,
    deleteAllTag: String = "links.revoked.deleteAll",
) {
    // Keyed by the list size, so the page falls back to REVOKED_PAGE whenever revoked links are
    // added or deleted. Example with 45 links: 20 shown, "Show more" gives 40, again gives 60 and
    // all 45 show, and the row disappears.
    var shown by remember(links.size) { mutableStateOf(REVOKED_PAGE) }
    GoldCard(Modifier.testTag("links.revoked")) {
        DangerRow(
            stringResource(R.string.links_delete_all),
            deleteAllTag,
            onDeleteAll,
        )
        links.take(shown).forEach { link ->
            GoldDivider(64.dp)
            // The empty action list and no-op action callback leave only the tap that opens the
            // link.
            InviteLinkRow(
                link,
                emptyList(), // no per-row gesture; Delete All is the only removal
                { onOpen(link.id) },
                {},
            )
        }
        // Shown only while some links are still cut off by take(shown); each tap raises the limit
        // by one page.
        if (links.size > shown) {
            GoldDivider(14.dp)
            GoldRow(
                stringResource(R.string.link_show_more),
                "links.revoked.more",
                chevron = false,
                onClick = { shown += REVOKED_PAGE },
            )
        }
    }
}
