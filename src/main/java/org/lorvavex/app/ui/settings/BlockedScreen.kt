/*
 * Shows the user's blocked accounts and lets them unblock each one. Three remembered states drive
 * the screen: the fetched list, a load error, and the id of the user being unblocked. A one-time
 * effect fetches the list; after each unblock attempt the list is fetched again. The top-level
 * branch chooses error, loading, empty or list from the list and error states.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.EmptyPreset
import org.lorvavex.app.ui.common.EmptyState
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.explain

/** Users you've blocked, each with an Unblock action. */
@Composable
fun BlockedScreen(
    app: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no list has arrived yet, which keeps "still loading" separate from "loaded but
    // empty".
    val users = remember { mutableStateOf<List<UserBasic>?>(null) }
    // Only shown while no list exists; later failures go to a notice instead.
    val loadError = remember { mutableStateOf<String?>(null) }
    // Holds a single id, so only one row shows as busy at a time.
    val unblocking = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadBlockedUsers(app, users, loadError, context) }

    Column(modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(
            title = stringResource(R.string.blocked_title),
            onBack = onBack,
        )
        val list = users.value
        val error = loadError.value
        // The error branch must come before the loading branch, because both match a null list.
        when {
            list == null && error != null -> ErrorBlock(error, onRetry = {
                loadBlockedUsers(app, users, loadError, context)
            })
            list == null -> LoadingCenter()
            list.isEmpty() -> EmptyState(
                icon = Icons.Outlined.Block,
                title = stringResource(R.string.blocked_empty_title),
                preset = EmptyPreset.Plain,
                text = stringResource(R.string.blocked_empty_text),
            )
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                // The whole group is one lazy item, so every row is composed together inside the
                // card rather than item by item.
                item(key = "list") {
                    SettingsGroup(footer = stringResource(R.string.blocked_footer)) {
                        list.forEachIndexed { index, user ->
                            BlockedRow(
                                user = user,
                                busy = unblocking.value == user.id,
                                last = index == list.lastIndex,
                                onUnblock = {
                                    unblocking.value = user.id
                                    scope.launch {
                                        // A failed unblock only shows a notice; the reload below
                                        // still runs, so the list follows the server either way.
                                        runCatching { app.api.unblock(user.id) }.onFailure { e ->
                                            Notices.show(e.explain(context.getString(
                                                R.string.common_failed_check_connection)))
                                        }
                                        loadBlockedUsers(app, users, loadError, context)
                                        // Cleared only after the reload finishes, so the row's
                                        // busy state lasts until the refreshed list is in place.
                                        unblocking.value = null
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * On success, replaces the list and clears any error. On failure, it keeps whatever list is
 * already shown: with no list yet, the message goes into loadError and the error block appears;
 * with a list present, the rows stay and the message shows as a notice.
 */
private suspend fun loadBlockedUsers(
    container: AppContainer,
    users: MutableState<List<UserBasic>?>,
    loadError: MutableState<String?>,
    context: Context,
) {
    runCatching { container.api.blockedUsers() }
        .onSuccess {
            users.value = it
            loadError.value = null
        }
        .onFailure { e ->
            val message = e.explain(context.getString(R.string.error_load))
            // For example, a failed first load shows the retry block, while a failed reload after
            // an unblock leaves the rows in place.
            if (users.value == null) loadError.value = message else Notices.show(message)
        }
}

/**
 * One blocked user: avatar, name and handle, and an Unblock button, with an optional divider
 * below.
 */
@Composable
private fun BlockedRow(user: UserBasic, busy: Boolean, last: Boolean, onUnblock: () -> Unit) {
    val colors = Falcon.colors
    Column {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(id = user.id, name = user.displayName, path = user.avatar, size = 44.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text whatever width is left, so long names are cut with an
            // ellipsis and the button stays visible.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(user.displayName, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                    color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("@${user.username}", fontSize = 13.sp, color = colors.textTertiary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(8.dp))
            // The test tag carries the user id, so each row's button can be found on its own.
            SmallCapsuleButton(
                text = stringResource(R.string.blocked_unblock),
                onClick = onUnblock,
                style = CapsuleStyle.Secondary,
                modifier = Modifier.testTag("blocked.unblock.${user.id}"),
                busy = busy,
            )
        }
        // The divider starts at 72dp, which is 16 padding plus 44 avatar plus 12 spacer, so it
        // lines up with the text. It is left out under the last row.
        if (!last) Box(Modifier.fillMaxWidth().padding(start = 72.dp, end = 16.dp).height(0.5.dp)
            .background(colors.border))
    }
}
