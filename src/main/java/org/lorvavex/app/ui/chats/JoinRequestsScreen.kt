/*
 * Lists a chat's pending join requests, pages through them from the API and lets an admin approve
 * or decline each applicant. All screen state lives in Compose state inside JoinRequestsScreen.
 * load replaces the list with a fresh first page, loadMore appends older rows after the last id,
 * and decide removes a row once the server accepts the action. Three effects call load: a change
 * of search query (debounced after the first load), every resume, and socket events for this chat.
 * A 403 from load, or an "admins_only" 403 from decide, goes through close, which leaves the
 * screen once; the row, pill and text helpers below only format what the screen passes them.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.serialization.json.JsonPrimitive
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.JoinRequestCodes
import org.lorvavex.app.data.JoinRequestCounters
import org.lorvavex.app.data.JoinRequestItem
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.data.RequestSource
import org.lorvavex.app.data.approveJoinRequest
import org.lorvavex.app.data.channelCode
import org.lorvavex.app.data.declineJoinRequest
import org.lorvavex.app.data.joinRequests
import org.lorvavex.app.data.parseInstant
import org.lorvavex.app.data.requestSource
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.PillStyle
import org.lorvavex.app.ui.common.SearchPill
import org.lorvavex.app.ui.common.explain
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

/** Smallest number of join requests fetched per load. */
const val REQUESTS_PAGE = 50

/**
 * Review screen for a chat's pending join requests. With [inviteId] set, only requests that came
 * through that invite link are listed. Tapping an applicant opens their profile.
 */
@Composable
fun JoinRequestsScreen(
    app: AppContainer,
    chatId: String,
    inviteId: String?,
    kindHint: String?,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    val c = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The kind picks the error texts in requestsText and the footer wording; anything other than
    // Group gets the channel footer.
    val kind = InviteChatKind.from(kindHint)

    // A null list means nothing has loaded yet, which shows the spinner or the inline error.
    // Keying on chatId and inviteId resets it to null when the scope changes, but not on a query
    // change, so a search keeps the old rows visible until the new page arrives.
    var items by remember(chatId, inviteId) { mutableStateOf<List<JoinRequestItem>?>(null) }
    var hasMore by remember(chatId, inviteId) { mutableStateOf(false) }
    // Only shown while items is null; once any list exists, failures go to a notice instead.
    var loadFailed by remember { mutableStateOf<String?>(null) }
    var loadingMore by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    // Saveable so a typed search survives recreation; keyed on chatId so another chat starts with
    // an empty query.
    var query by rememberSaveable(chatId) { mutableStateOf("") }
    // Per-person in-flight guard.
    val busy = remember(chatId) { mutableStateMapOf<String, Boolean>() }
    // Several in-flight calls can fail with 403 at once; this flag makes only the first one clear
    // the counter, show a notice and navigate back.
    var closing by remember { mutableStateOf(false) }

    // Clear this chat's join-request notification once the screen is open.
    LaunchedEffect(chatId) {
        // cancel(tag, id) removes only the notification posted with this exact tag and id 0; any
        // failure is swallowed so opening the screen never crashes on it.
        runCatching { NotificationManagerCompat.from(context).cancel("joinreq:$chatId", 0) }
    }

    // Leave the screen once admin rights are gone; runs at most once.
    fun close(raw: Throwable) {
        if (closing) return
        closing = true
        // Clears this chat's entry in the same JoinRequestCounters store that load writes totals
        // into, before leaving.
        JoinRequestCounters.forget(chatId)
        Notices.show(raw.requestsText(context, kind, R.string.joinreq_load_failed))
        onBack()
    }

    // Replaces the whole list with a fresh first page. silent only mutes the notice when rows are
    // already on screen; with no rows, a failure always becomes the inline error.
    suspend fun load(silent: Boolean) {
        // Re-fetch at least the rows already shown, so a refresh keeps an expanded list in place.
        val size = (items?.size ?: 0).coerceIn(REQUESTS_PAGE, 100)
        try {
            // The query and inviteId filters go to the server; the returned page replaces items
            // outright instead of merging.
            val page = app.api.joinRequests(chatId, query, inviteId, limit = size)
            items = page.requests
            hasMore = page.hasMore
            loadFailed = null
            // Only the unfiltered list that is not scoped to a link carries the chat's total count.
            if (inviteId == null && query.isBlank()) {
                JoinRequestCounters.set(chatId, page.total)
            }
        } catch (raw: Throwable) {
            // Cancellation must propagate: the resume job is cancelled on pause, and the query
            // effect restarts on each keystroke, and neither should surface as an error.
            if (raw is CancellationException) throw raw
            // A 403 means the admin rights are gone; everything else surfaces in place.
            if (raw is ApiException && raw.status == 403) { close(raw); return }
            // First-load failure shows the retry view; a failed refresh keeps the stale rows and
            // only optionally shows a notice.
            if (items == null) {
                loadFailed = raw.requestsText(context, kind, R.string.joinreq_load_failed)
            } else if (!silent) {
                Notices.show(raw.requestsText(context, kind, R.string.joinreq_load_failed))
            }
        }
    }

    // Appends the page that comes after the last shown row. It does nothing when the list is null
    // or empty, because there is no cursor, or while a previous loadMore is still running.
    fun loadMore() {
        val last = items?.lastOrNull() ?: return
        if (loadingMore) return
        loadingMore = true
        scope.launch {
            try {
                // The last row's id is the paging cursor; no limit is passed here, unlike load.
                val page = app.api.joinRequests(chatId, query, inviteId, before = last.id)
                // Items is read again after the await, because a refresh or a decision may have
                // replaced or shortened the list meanwhile.
                val current = items.orEmpty()
                // Rows already present are skipped, so an overlapping page adds no duplicate keys
                // to the LazyColumn. For example, current ids a, b, c plus page c, d gives a, b,
                // c, d.
                items = current + page.requests.filter { p -> current.none { it.id == p.id } }
                hasMore = page.hasMore
            } catch (raw: Throwable) {
                if (raw is CancellationException) throw raw
                Notices.show(raw.requestsText(context, kind, R.string.joinreq_load_failed))
            }
            // Reached after success and after any handled failure, which re-enables the show-more
            // row.
            loadingMore = false
        }
    }

    // Runs one approve or decline per applicant, guarded by the busy map, which is keyed by user
    // id. The spinner shows in that user's row until the call finishes.
    fun decide(item: JoinRequestItem, approve: Boolean) {
        // A second tap while this user's call is in flight is ignored, so the server never gets
        // two decisions for the same request.
        if (busy[item.user.id] == true) return
        busy[item.user.id] = true
        scope.launch {
            try {
                if (approve) app.api.approveJoinRequest(chatId, item.user.id)
                else app.api.declineJoinRequest(chatId, item.user.id)
                // Filtering by user id rather than by request id removes every row belonging to
                // that applicant.
                items = items?.filterNot { it.user.id == item.user.id }
                Notices.show(context.getString(
                    if (approve) R.string.joinreq_accepted_done else R.string.joinreq_declined_done,
                ))
            } catch (raw: Throwable) {
                if (raw is CancellationException) throw raw
                // Only a 403 carrying the "admins_only" code leaves the screen; any other 403
                // falls through to a plain notice.
                if (raw is ApiException && raw.status == 403 &&
                    raw.channelCode() == "admins_only"
                ) {
                    close(raw)
                } else if (raw.channelCode() == "join_request_gone") {
                    items = items?.filterNot { it.user.id == item.user.id }
                    Notices.show(raw.requestsText(context, kind, R.string.joinreq_action_failed))
                } else {
                    Notices.show(raw.requestsText(context, kind, R.string.joinreq_action_failed))
                }
            }
            // Runs after success or any handled failure, which replaces the spinner with the pills
            // again.
            busy.remove(item.user.id)
        }
    }

    // Initial load and debounced server-side search.
    LaunchedEffect(chatId, inviteId, query) {
        // The first run, with items null, loads at once. Later runs come from query edits and wait
        // 400 ms. Because each key change restarts this effect, typing "ab" quickly cancels the
        // wait for "a" and sends a single request for "ab".
        if (items != null) delay(400)
        load(silent = items != null)
    }
    // Fresh page on every resume.
    LifecycleResumeEffect(chatId, inviteId) {
        // The load is tied to the resume, so it is cancelled on pause or dispose. It also fires on
        // the first resume, so it can overlap the initial load from the effect above; whichever
        // finishes last sets the list.
        val job = scope.launch { load(silent = true) }
        onPauseOrDispose { job.cancel() }
    }
    // Live updates: a join-request change for this chat reloads the list in place.
    LaunchedEffect(chatId, inviteId) {
        // load runs inside the collector, so the next event is handled only after the current
        // reload returns.
        app.socket.events.collect { ev ->
            // Only join-request changes of this chat trigger a reload.
            if ((ev as? SocketEvent.JoinRequestsChanged)?.chatId != chatId) return@collect
            load(silent = true)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(c.chatBarBackground)
            .semantics { testTagsAsResourceId = true }
            .testTag("requests.screen"),
    ) {
        GoldPageBar(title = stringResource(R.string.joinreq_title), onBack = onBack)
        SearchPill(
            value = query,
            onValueChange = { query = it.take(64) },
            placeholder = stringResource(R.string.joinreq_search),
            testTag = "requests.search",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            height = 44.dp,
        )

        // Copied to a local value so the non-null branch can use it smart-cast.
        val list = items
        when {
            list == null -> Box(
                Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                val failed = loadFailed
                if (failed != null) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(failed, color = c.textSecondary, textAlign = TextAlign.Center)
                        // Clearing the error switches the box back to the spinner while the retry
                        // runs; the retry uses silent = false.
                        TextButton(onClick = {
                            loadFailed = null
                            scope.launch { load(silent = false) }
                        }) { Text(stringResource(R.string.action_retry), color = c.accent) }
                    }
                } else {
                    CircularProgressIndicator(color = c.accent)
                }
            }
            else -> PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    refreshing = true
                    scope.launch {
                        load(silent = true)
                        refreshing = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(
                    Modifier
                        .fillMaxSize()
                        .navigationBarsPadding(),
                    contentPadding = PaddingValues(top = 8.dp, bottom = 32.dp),
                ) {
                    // The empty message is only an extra item; the footer below is still shown.
                    if (list.isEmpty()) {
                        item(key = "empty") {
                            Text(
                                stringResource(R.string.joinreq_empty),
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 24.dp, vertical = 28.dp)
                                    .testTag("requests.empty"),
                                color = c.textSecondary,
                                textAlign = TextAlign.Center,
                                style = FalconType.subheadline,
                            )
                        }
                    }
                    // Rows are keyed by request id, but the busy state is looked up by user id,
                    // matching the key decide writes.
                    items(list, key = { it.id }) { item ->
                        JoinRequestRow(
                            item = item,
                            busy = busy.containsKey(item.user.id),
                            onOpenProfile = { onOpenProfile(item.user.id) },
                            onApprove = { decide(item, approve = true) },
                            onDecline = { decide(item, approve = false) },
                        )
                    }
                    // The row is disabled while a loadMore is running, and it disappears once the
                    // server reports no more pages.
                    if (hasMore) {
                        item(key = "more") {
                            GoldRow(
                                stringResource(R.string.joinreq_show_more),
                                tag = "requests.more",
                                enabled = !loadingMore,
                                chevron = false,
                            ) {
                                loadMore()
                            }
                        }
                    }
                    // Always the last item, so it sits under the rows, the empty message or the
                    // show-more row.
                    item(key = "footer") {
                        GoldFooter(
                            stringResource(
                                if (kind == InviteChatKind.Group) R.string.joinreq_footer_group
                                else R.string.joinreq_footer_channel,
                            ),
                            modifier = Modifier.testTag("requests.footer"),
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun JoinRequestRow(
    item: JoinRequestItem,
    busy: Boolean,
    onOpenProfile: () -> Unit,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    val c = Falcon.colors
    val context = LocalContext.current
    val haptics = rememberHaptics()
    val config = LocalConfiguration.current
    // Under 480 dp the actions wrap onto a second line below the text.
    val narrow = config.screenWidthDp < 480
    val user = item.user

    CapFontScale(1.65f) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .padding(start = 14.dp, top = 10.dp, end = 12.dp, bottom = 10.dp)
                .testTag("requests.row.${user.id}"),
            verticalAlignment = if (narrow) Alignment.Top else Alignment.CenterVertically,
        ) {
            // The avatar tap gives a haptic tick before opening the profile; the name below opens
            // the same profile without one.
            Box(
                Modifier.clip(CircleShape).clickable(role = Role.Button) {
                    FalconHaptics.tap(haptics)
                    onOpenProfile()
                },
            ) {
                Avatar(
                    id = user.id,
                    name = user.displayName?.takeIf { it.isNotBlank() } ?: user.username,
                    path = user.avatar,
                    size = 44.dp,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = user.displayName?.takeIf { it.isNotBlank() } ?: user.username,
                    modifier = Modifier.clickable(role = Role.Button, onClick = onOpenProfile),
                    color = c.textPrimary,
                    style = FalconType.callout.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Can be an empty string when the username is blank and requestedAt does not
                // parse.
                Text(
                    requestSubtitle(context, item),
                    color = c.textSecondary,
                    style = FalconType.footnote,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The "via" line only appears when requestSource recognises the item's via value.
                requestSource(item.via)?.let { type ->
                    Text(
                        sourceText(context, type),
                        modifier = Modifier.testTag("requests.via.${user.id}"),
                        color = c.chatsGold,
                        style = FalconType.footnote,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Order: person line, then (via), then the actions.
                if (narrow) {
                    Spacer(Modifier.size(6.dp))
                    // Narrow layout: the pills sit under the text column, inside the weighted
                    // column.
                    DecideCapsules(user.id, busy, onApprove, onDecline)
                }
            }
            if (!narrow) {
                Spacer(Modifier.width(8.dp))
                // Wide layout: the pills sit to the right of the text on the same line.
                DecideCapsules(user.id, busy, onApprove, onDecline)
            }
        }
    }
}

/** The Accept (filled) and Decline (outlined) pills, or a spinner while a decision is in flight. */
@Composable
private fun DecideCapsules(
    userId: String,
    busy: Boolean,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    val c = Falcon.colors
    // While busy, both pills are replaced by one small spinner, so neither action can be tapped.
    // Its box keeps the same 34 dp minimum height as the pills.
    if (busy) {
        Box(Modifier.heightIn(min = 34.dp).padding(horizontal = 24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                Modifier.size(20.dp),
                color = c.accent,
                strokeWidth = 2.dp,
            )
        }
        return
    }
    Row(Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GoldPillButton(
            stringResource(R.string.joinreq_accept),
            onApprove,
            PillStyle.Filled,
            modifier = Modifier.testTag("requests.approve.$userId"),
            textStyle = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            minHeight = 34.dp,
        )
        GoldPillButton(
            stringResource(R.string.joinreq_decline),
            onDecline,
            PillStyle.Outline,
            modifier = Modifier.testTag("requests.decline.$userId"),
            textStyle = FalconType.subheadline.copy(fontWeight = FontWeight.Medium),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            minHeight = 34.dp,
        )
    }
}

/** The "@username" handle and the request time, joined by a middle dot. */
fun requestSubtitle(context: Context, item: JoinRequestItem): String {
    // Each part is optional. Username "ana" with a parsable time gives "@ana", a middle dot, then
    // the requested text; with neither, the result is empty.
    val parts = buildList {
        item.user.username.takeIf { it.isNotBlank() }?.let { add("@$it") }
        // An unparsable requestedAt simply drops the time part instead of failing.
        parseInstant(item.requestedAt)?.let { when_ ->
            add(context.getString(R.string.joinreq_requested, joinerTime(context, when_)))
        }
    }
    return parts.joinToString(" \u00B7 ")
}

/**
 * Named, Admin and Bot sources put their name into the string; Main and Extra use fixed texts.
 */
fun sourceText(context: Context, type: RequestSource): String = when (type) {
    is RequestSource.Named -> context.getString(R.string.joinreq_via_link, type.name)
    RequestSource.Main -> context.getString(R.string.joinreq_via_main)
    RequestSource.Extra -> context.getString(R.string.joinreq_via_extra)
    is RequestSource.Admin -> context.getString(R.string.joinreq_via_admin, type.name)
    is RequestSource.Bot -> context.getString(R.string.joinreq_via_bot, type.name)
}

// Kind-aware text for a known join-request error code, else the generic explanation.
fun Throwable.requestsText(context: Context, kind: InviteChatKind, fallback: Int): String {
    // A code known to JoinRequestCodes maps to a kind-specific string. Otherwise explain builds
    // the message, using the fallback resource the caller passes.
    JoinRequestCodes.res(channelCode(), kind)?.let { return context.getString(it) }
    return this.explain(context, fallback)
}
