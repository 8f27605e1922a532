package org.lorvavex.app.ui.friends

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.FriendRequest
import org.lorvavex.app.data.UserPresence
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.FalconSegmented
import org.lorvavex.app.ui.common.SheetScaffold
import org.lorvavex.app.ui.common.explain

/** The friends route: friends, incoming and outgoing requests. */
@Composable
fun FriendsScreen(
    app: AppContainer,
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,
    /** Kept for the route; adding by handle goes through the contacts search. */
    onAddByHandle: () -> Unit,
    onOpenUser: (String) -> Unit,
) {
    FriendsPane(app, FriendsTab.All, onBack, onOpenChat, onOpenUser)
}

/** The requests sheet of the contacts tab, opened on [tab]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsSheet(
    app: AppContainer,
    tab: FriendsTab,
    onDismiss: () -> Unit,
    onOpenChat: (String) -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Falcon.colors.chatsBackground,
    ) {
        FriendsPane(app, tab, onDismiss, onOpenChat, null)
    }
}

@Composable
private fun FriendsPane(
    app: AppContainer,
    initial: FriendsTab,
    onDismiss: () -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenUser: ((String) -> Unit)?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = Falcon.colors
    val store = app.friends
    val state by store.state.collectAsState()
    val tab = remember { mutableStateOf(initial) }
    val opening = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf<UserPresence?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val openProfile: (UserPresence) -> Unit = { onOpenUser?.invoke(it.id) }

    LaunchedEffect(Unit) { runCatching { store.load(context) } }

    SheetScaffold(stringResource(R.string.friends_title), onDismiss, Modifier.testTag("friends.screen")) {
        FalconSegmented(
            listOf(
                stringResource(R.string.friends_tab_all),
                stringResource(R.string.friends_tab_incoming),
                stringResource(R.string.friends_tab_outgoing),
            ),
            tab.value.ordinal,
            { tab.value = FriendsTab.entries[it] },
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        LazyColumn(Modifier.fillMaxSize()) {
            when (tab.value) {
                FriendsTab.All -> {
                    val items: List<Any?> = state.friends
                    if (items.isEmpty()) {
                        item(key = "empty") { FriendsEmptyItems.friendsEmpty(this) }
                    }
                    val row = FriendsSwipeItem4(
                        items, colors, removing, onOpenUser, onOpenChat, scope, app, context, opening, note,
                    )
                    items(
                        items.size,
                        { FriendsItemKey2({ (it as UserPresence).id }, items)(it)!! },
                        FriendsItemContentType3(FriendsItemNoContentType5, items),
                    ) { row(this, it) }
                }
                FriendsTab.Incoming -> {
                    val items: List<Any?> = state.incoming
                    if (items.isEmpty()) {
                        item(key = "empty") { FriendsEmptyItems.incomingEmpty(this) }
                    }
                    val row = FriendsRequestItem8(items, openProfile, colors, scope, store, context, note)
                    items(
                        items.size,
                        { FriendsItemKey6({ (it as FriendRequest).id }, items)(it)!! },
                        FriendsItemContentType7(FriendsItemNoContentType9, items),
                    ) { row(this, it) }
                }
                FriendsTab.Outgoing -> {
                    val items: List<Any?> = state.outgoing
                    if (items.isEmpty()) {
                        item(key = "empty") { FriendsEmptyItems.outgoingEmpty(this) }
                    }
                    val row = FriendsRequestItem12(items, openProfile, scope, store, context, note)
                    items(
                        items.size,
                        { FriendsItemKey6({ (it as FriendRequest).id }, items)(it)!! },
                        FriendsItemContentType11(FriendsItemNoContentType9, items),
                    ) { row(this, it) }
                }
            }
        }
    }

    removing.value?.let { friend ->
        FalconAlert(
            stringResource(R.string.friends_remove_title, friend.displayName),
            { removing.value = null },
            confirmLabel = stringResource(R.string.friends_remove_confirm),
            onConfirm = {
                removing.value = null
                act(scope, note) { store.remove(context, friend.id) }
            },
            destructive = true,
        )
    }
    note.value?.let { text ->
        FalconAlert(stringResource(R.string.error_title), { note.value = null }, message = text)
    }
}

/** Runs [block] in [scope]; a failure is explained in [note]. */
internal fun act(scope: CoroutineScope, note: MutableState<String?>, block: suspend () -> Unit) {
    scope.launch {
        runCatching { block() }.onFailure { e ->
            val ctx = AppLocale.appContext()
            note.value = if (ctx != null) e.explain(ctx, R.string.friends_action_failed) else e.message
        }
    }
}

/** One person: avatar, name and @username, then the row's [content] at the end. */
@Composable
internal fun FriendRow(friend: UserPresence, onClick: () -> Unit, content: @Composable () -> Unit) {
    val c = Falcon.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp)
            .testTag("friends.row.${friend.username}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(friend.id, friend.displayName, friend.avatar, 46.dp, isOnline = friend.isOnline, showsPresence = true)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(friend.displayName, color = c.chatsText, style = FalconType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("@${friend.username}", color = c.chatsTextSecondary, style = FalconType.subheadline, maxLines = 1)
        }
        content()
    }
}

/** Opens [user]'s profile through [onOpenProfile]. */
internal fun FriendOpenProfile(onOpenProfile: (UserPresence) -> Unit, user: UserPresence): () -> Unit =
    { onOpenProfile(user) }

/**
 * The end of a request row: accept and decline for an incoming request,
 * withdraw for an outgoing one.
 */
internal fun FriendRowDetails(
    colors: FalconColors,
    scope: CoroutineScope,
    store: FriendsStore,
    context: Context,
    request: FriendRequest,
    note: MutableState<String?>,
): @Composable () -> Unit = {
    val incoming = store.state.value.incoming.any { it.id == request.id }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (incoming) {
            RoundAction(
                Icons.Outlined.Check, stringResource(R.string.friends_accept), colors.accent, Color.Black,
                onClick = AcceptRequestAction(store, context, request, scope, note),
            )
            RoundAction(Icons.Outlined.Close, stringResource(R.string.friends_decline), Color.Transparent, colors.danger) {
                act(scope, note) { store.decline(context, request) }
            }
        } else {
            val target = request.friend?.id
            RoundAction(Icons.Outlined.Close, stringResource(R.string.friends_withdraw), Color.Transparent, colors.danger) {
                if (target != null) act(scope, note) { store.remove(context, target) }
            }
        }
    }
}

/** A round icon button at the end of a row. */
@Composable
internal fun RoundAction(
    icon: ImageVector,
    label: String,
    background: Color,
    tint: Color,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.size(40.dp).testTag("friends.action.$label"),
        colors = IconButtonDefaults.iconButtonColors(containerColor = background, contentColor = tint),
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp))
    }
}

/** Empty state of one list. */
@Composable
internal fun FriendsEmpty(title: Int, text: Int) {
    val c = Falcon.colors
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp).testTag("friends.empty"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(title), color = c.chatsText, style = FalconType.headline, textAlign = TextAlign.Center)
        Text(stringResource(text), color = c.chatsTextSecondary, style = FalconType.subheadline, textAlign = TextAlign.Center)
    }
}
