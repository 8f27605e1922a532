/*
 * Compose screens for reviewing and changing a user's mini-app permissions, and for browsing all
 * mini-apps. The permissions screen loads grants through app.api.miniAppGrants in an effect keyed
 * on an attempt counter. Every change goes through act, which runs one call at a time and bumps
 * that counter on success so the grants reload. GrantCard draws one grant with AppLine, plus a
 * PermissionLine for each flag that is set. MiniAppsListScreen pages through miniAppList with a
 * cursor, merges each page into the list by id, and asks for more when the user scrolls within
 * five items of the end.
 */
package org.lorvavex.app.ui.miniapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.MiniAppGrant
import org.lorvavex.app.data.MiniAppPermissionScope
import org.lorvavex.app.data.miniAppBlock
import org.lorvavex.app.data.miniAppGrants
import org.lorvavex.app.data.miniAppList
import org.lorvavex.app.data.miniAppRevoke
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.settings.SettingsTopBar

// The mini-app permissions screen: a row leading to the list of all mini-apps
// (MiniAppsListScreen), then the user's grants, each with its own actions.
// Every successful change re-fetches the grants from the server rather than
// patching local state.
@Composable
fun MiniAppPermissionsScreen(
    app: AppContainer,
    onBack: () -> Unit,
    onOpenList: () -> Unit,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    // Coroutines started by act live in this scope, so they are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // `null` has two meanings — still loading, or the last fetch failed. `failed`
    // tells them apart so a failed load doesn't leave the spinner up forever.
    var grants by remember { mutableStateOf<List<MiniAppGrant>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Bumped to re-run the load effect below.
    var attempt by remember { mutableIntStateOf(0) }
    // Id of the change in flight; while set, no other change starts.
    var busyId by remember { mutableStateOf<String?>(null) }

    // A change of attempt cancels any run still going and starts a new one. grants is not cleared
    // first, so on a reload the old rows stay on screen until the new list arrives.
    LaunchedEffect(attempt) {
        // Cleared so that a retry after a failed first load shows the spinner, not the failure
        // text, while the request runs.
        failed = false
        runCatching { app.api.miniAppGrants() }
            .onSuccess { grants = it }
            .onFailure { failed = true }
    }

    // Runs one change at a time. On success the grants are re-fetched; on failure
    // the list is left as it was and the user is told.
    fun act(id: String, block: suspend () -> Unit) {
        // A tap during a running change is dropped, not queued. Cards also receive busy, so their
        // actions are turned off for the same span.
        if (busyId != null) return
        // Set before launching, so a second tap in the same frame already sees a change in flight.
        busyId = id
        scope.launch {
            runCatching { block() }
                .onSuccess { attempt++ }
                .onFailure { Notices.show(context.getString(R.string.miniapp_err_generic)) }
            // Cleared after success and failure alike, so the screen accepts changes again either
            // way.
            busyId = null
        }
    }

    // testTagsAsResourceId makes the testTag values below visible as resource ids to UI automation
    // tools.
    Column(Modifier.fillMaxSize().background(colors.surface)
        .semantics { testTagsAsResourceId = true }
        .testTag("miniapp.grants")) {
        SettingsTopBar(title = stringResource(R.string.miniapp_section), onBack = onBack)
        LazyColumn(Modifier.navigationBarsPadding(), contentPadding = PaddingValues(bottom = 24.dp)) {
            item("all") {
                SettingsGroup {
                    SettingsRow(
                        icon = Icons.Outlined.Apps, tint = colors.accent,
                        title = stringResource(R.string.miniapp_all),
                        onClick = onOpenList,
                        modifier = Modifier.testTag("miniapp.grants.all"),
                    )
                }
            }
            // Copied to a local val because the delegated var can't be smart-cast. The branches
            // below then treat list as non-null once the null cases are past.
            val list = grants
            when {
                // Must come before the plain null check. Otherwise a failed first load would match
                // the loading branch and keep the spinner up.
                list == null && failed -> item("failed") {
                    Text(
                        text = stringResource(R.string.miniapp_list_failed),
                        color = colors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = TextStyle(fontSize = 15.sp),
                        modifier = Modifier.fillMaxWidth()
                            .clickable { attempt++ }
                            .padding(24.dp),
                    )
                }
                list == null -> item("loading") {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = colors.accent)
                    }
                }
                // Reached only with a non-null list, so isEmpty and items below work on the
                // fetched grants.
                list.isEmpty() -> item("empty") {
                    Text(
                        text = stringResource(R.string.miniapp_empty),
                        color = colors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = TextStyle(fontSize = 15.sp),
                        modifier = Modifier.fillMaxWidth().padding(24.dp)
                            .testTag("miniapp.grants.empty"),
                    )
                }
                else -> items(list, key = { it.app.id }) { grant ->
                    GrantCard(
                        grant = grant,
                        busy = busyId != null,
                        onRevokeBasic = { act("${grant.app.id}.basic") {
                            // busyId is only ever checked against null. The suffix in ids such as
                            // "abc.basic" just names the change; it is not what is sent to the
                            // server.
                            app.api.miniAppRevoke(grant.app.id, "basic")
                        } },
                        onRevokeWrite = { act("${grant.app.id}.write") {
                            app.api.miniAppRevoke(grant.app.id, "write_access")
                        } },
                        onUnblock = { act("${grant.app.id}.blocked") {
                            // Passing false clears the block rather than setting it.
                            app.api.miniAppBlock(grant.app.id, false)
                        } },
                    )
                }
            }
        }
    }
}

// One grant: the app's row, then one row per permission held (basic, write,
// blocked), each with its own action.
@Composable
internal fun GrantCard(
    grant: MiniAppGrant,
    busy: Boolean,
    onRevokeBasic: () -> Unit,
    onRevokeWrite: () -> Unit,
    onUnblock: () -> Unit,
) {
    val colors = Falcon.colors
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surfaceSecondary)
            .padding(vertical = 10.dp)
            .testTag("miniapp.grant"),
    ) {
        // A grant row appears only when its flag is true. A grant with none set shows the app line
        // alone.
        AppLine(grant.app)
        if (grant.basic) {
            // Passes !busy, which is false whenever any change on the screen is running, not only
            // one for this card.
            PermissionLine(stringResource(R.string.miniapp_perm_basic),
                stringResource(R.string.miniapp_revoke), !busy, "miniapp.grant.basic") { onRevokeBasic() }
        }
        if (grant.writeAccess) {
            PermissionLine(stringResource(R.string.miniapp_perm_write),
                stringResource(R.string.miniapp_revoke), !busy, "miniapp.grant.write") { onRevokeWrite() }
        }
        if (grant.blocked) {
            PermissionLine(stringResource(R.string.miniapp_perm_blocked),
                stringResource(R.string.miniapp_unblock), !busy, "miniapp.grant.blocked",
                false) { onUnblock() }
        }
    }
}

// An app's icon, name and a one-line subtitle: its bot and domain, plus [extra]
// when given.
@Composable
fun AppLine(card: MiniAppCard, extra: String? = null, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon drawn at 44 dp from the card's name and icon.
        MiniAppIcon(card.name, card.icon, 44.dp)
        Column(Modifier.weight(1f)) {
            MiniAppTitle(card.name, card.verified, TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold), colors.textPrimary)
            // listOfNotNull drops a null extra, so the subtitle is just the formatted bot and
            // domain text. With extra "X" it becomes that text followed by " · X". Long text is
            // cut to one line with an ellipsis.
            Text(
                text = listOfNotNull(stringResource(R.string.miniapp_header_sub, card.bot.username, card.domain), extra).joinToString(" · "),
                color = colors.textSecondary,
                style = TextStyle(fontSize = 13.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// "All mini-apps": the list the server returns, loaded one page at a time as the
// user scrolls toward the end.
@Composable
fun MiniAppsListScreen(app: AppContainer, onBack: () -> Unit) {
    val colors = Falcon.colors
    val apps = remember { mutableStateOf<List<MiniAppCard>>(emptyList()) }
    // Cursor for the next page. It is null both before the first load and after the last page, so
    // loaded is what tells those two cases apart.
    var next by remember { mutableStateOf<String?>(null) }
    // False until the first page lands, so an empty list isn't reported before
    // anything was loaded.
    var loaded by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // Tracked apart from `loading` so a failed page leaves the rows already loaded
    // on screen underneath the message.
    var failed by remember { mutableStateOf(false) }

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Fetches the next page, unless one is already loading or the last page is in.
    fun loadMore() {
        // Before anything has loaded, loaded is false, so a null next still lets the first page
        // through. Once loaded, a null next means no more pages.
        if (loading || (loaded && next == null)) return
        loading = true
        scope.launch {
            // On the first call next is null, which asks for the first page.
            runCatching { app.api.miniAppList(next) }
                .onSuccess {
                    // distinctBy keeps the first copy of each id. This matters because LazyColumn
                    // throws when two items share a key, which overlapping pages would otherwise
                    // cause.
                    apps.value = (apps.value + it.apps).distinctBy { app -> app.id }
                    next = it.next
                    loaded = true
                    failed = false
                }
                .onFailure { failed = true }
            loading = false
        }
    }
    // Loads the first page once, when the screen enters composition.
    LaunchedEffect(Unit) { loadMore() }
    // Wrapped in derivedStateOf so readers update only when the boolean flips, not on every scroll
    // frame. totalItemsCount also counts the empty, failed and loading rows. Example: 20 items
    // with the last visible at index 15 gives 15 >= 15, which is true. An empty list also counts
    // as near the end, since 0 >= -5.
    val nearEnd by remember { derivedStateOf {
        val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
        (last?.index ?: 0) >= listState.layoutInfo.totalItemsCount - 5
    } }
    // Also keyed on next, so a page that arrives while the user is still near the end starts
    // another load. It stops once next is null.
    LaunchedEffect(nearEnd, next) { if (nearEnd && next != null) { loadMore() } }

    Column(Modifier.fillMaxSize().background(colors.surface)
        .semantics { testTagsAsResourceId = true }
        .testTag("miniapp.list")) {
        SettingsTopBar(title = stringResource(R.string.miniapp_all), onBack = onBack)
        // listState must be passed here for nearEnd to see this list's layout.
        LazyColumn(Modifier.navigationBarsPadding(), state = listState, contentPadding = PaddingValues(bottom = 24.dp)) {
            items(apps.value, key = { it.id }) { card ->
                MiniAppListItem(card, app)
            }
            // Shown only after a successful load that returned no apps, and never together with
            // the failure text.
            if (loaded && apps.value.isEmpty() && !failed) item("empty") {
                Text(stringResource(R.string.miniapp_list_empty), color = colors.textSecondary,
                    style = TextStyle(fontSize = 15.sp), textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(24.dp))
            }
            // `failed` and `loading` can both be true while a retry is running.
            if (failed) item("failed") {
                // Tapping the message retries the load.
                Text(stringResource(R.string.miniapp_list_failed), color = colors.textSecondary,
                    style = TextStyle(fontSize = 15.sp), textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                        .clickable { loadMore() }
                        .padding(24.dp))
            }
            // The spinner sits below any rows already loaded, so paging in more doesn't hide the
            // existing list.
            if (loading) item("loading") {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = colors.accent)
                }
            }
        }
    }
}
