package org.lorvavex.app.ui.chats

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.data.addableUsers
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconIcons
import org.lorvavex.app.design.FalconSpace
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.InputField
import org.lorvavex.app.design.PrimaryButton
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.text

@Composable
private fun AddMembersSheet(
    app: AppContainer,
    title: String,
    exclude: Set<String>,
    onDismiss: () -> Unit,
    onAdd: (List<String>) -> Unit,
    /** Passed to [addableUsers] when filtering the search results. */
    groupsOn: Boolean = false,
    onPickBot: (chatId: String) -> Unit = {},
) {
    val c = Falcon.colors
    val ctx = LocalContext.current
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<UserBasic>>(emptyList()) }
    // Selected ids outlive query changes, so users picked in one search stay picked while
    // searching for others; a set keeps each id once.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var searchFailed by remember { mutableStateOf<String?>(null) }
    // Bumped to re-fire the search effect for a manual retry of a failed search.
    var searchEpoch by remember { mutableIntStateOf(0) }
    // Debounce, then search and keep only the addable users.
    LaunchedEffect(query, searchEpoch) {
        val q = query.trim()
        // Cleared on every restart so a stale error is not shown while a new search is pending.
        searchFailed = null
        // Queries shorter than 2 characters after trimming never reach the API and clear any
        // earlier results; "  a " counts as 1.
        if (q.length < 2) { results = emptyList(); return@LaunchedEffect }
        // Each keystroke changes query, which cancels and restarts this effect, so the search only
        // runs once typing has paused for 300 ms.
        delay(300)
        val outcome = runCatching { app.api.searchUsers(q) }
        outcome.onSuccess { results = addableUsers(it, exclude, groupsOn) }
            .onFailure {
                // Old results are dropped so they never appear next to the failure message.
                results = emptyList()
                searchFailed = Failure(it, R.string.group_search_failed).text(ctx)
            }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.surfaceSecondary) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = FalconSpace.x5, vertical = FalconSpace.x2),
            verticalArrangement = Arrangement.spacedBy(FalconSpace.x3),
        ) {
            Text(title, color = c.textPrimary, style = FalconType.title.copy(fontWeight = FontWeight.Bold))
            InputField(
                value = query,
                onValueChange = { query = it },
                placeholder = stringResource(R.string.group_search_members),
                leading = { Image(FalconIcons.Search, stringResource(R.string.cd_search), Modifier.size(18.dp)) },
            )
            addMembersContent(
                c,
                results,
                selected,
                searchFailed,
                onRetry = { searchEpoch++ },
                onPickBot,
                onCheckedChange = { uid, on -> selected = if (on) selected + uid else selected - uid },
            )
            PrimaryButton(
                text = stringResource(R.string.group_action_add_members),
                enabled = selected.isNotEmpty(),
                onClick = { onAdd(selected.toList()) },
            )
            Spacer(Modifier.height(FalconSpace.x3))
        }
    }
}
