/*
 * Renders a chat's Bots settings section and a bottom sheet for adding a bot. ChannelBotsSection
 * stacks an optional add row and one BotEntryRow per bot. Each row's subtitle comes from
 * botSubtitle, which builds on botSeesLine. BotSearchSheet keeps the query, results and error in
 * remembered state. A LaunchedEffect keyed on the query and a retry counter re-runs the server
 * search, and the sheet renders from that state. Picks and dismissal leave only through the
 * caller's callbacks.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChatBotEntry
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.text
import org.lorvavex.app.ui.settings.SettingsDivider
import org.lorvavex.app.ui.settings.SettingsRow
import org.lorvavex.app.ui.settings.SettingsSection
import org.lorvavex.app.ui.settings.SettingsTint

/** One-line state for a channel bot row: disabled, sees every message, or sees commands only. */
@Composable
fun botSeesLine(entry: ChatBotEntry): String = when {
    // The inactive check comes first, so a disabled bot reads as off even when its seesAll flag is
    // set.
    !entry.isActive -> stringResource(R.string.botg_off)
    entry.seesAll -> stringResource(R.string.botg_sees_all)
    else -> stringResource(R.string.botg_sees_commands)
}

/** Entry row at the top of the Bots section — generically "add a bot". */
@Composable
fun AddBotRow(onClick: () -> Unit) {
    // The wrapping Box carries the "group.bots.add" test tag around the settings row.
    Box(Modifier.testTag("group.bots.add")) {
        SettingsRow(
            stringResource(R.string.botg_add_bot_row),
            Icons.Default.SmartToy,
            SettingsTint.account,
            onClick = onClick
        )
    }
}

/**
 * Shows the add row only when canAdd holds and puts dividers only between rows. For example,
 * canAdd with two bots gives add, divider, bot, divider, bot. With canAdd false and no bots, only
 * the section title and footer remain.
 */
@Composable
fun ChannelBotsSection(
    bots: List<ChatBotEntry>,
    canAdd: Boolean,
    onAdd: () -> Unit,
    onOpen: (ChatBotEntry) -> Unit
) {
    SettingsSection(stringResource(R.string.botg_section_bots), stringResource(R.string.botg_footer)) {
        if (canAdd) {
            AddBotRow(onClick = onAdd)
            // This divider appears only when bot rows follow, so the add row never ends with a
            // trailing divider.
            if (bots.isNotEmpty()) SettingsDivider()
        }
        // The index check puts a divider before every bot except the first.
        bots.forEachIndexed { index, entry ->
            if (index > 0) SettingsDivider()
            BotEntryRow(entry, onClick = { onOpen(entry) })
        }
    }
}

/** Channel bot row: avatar, name with a "Bot" badge, and a one-line state subtitle (what the bot
 *  sees here) followed by a chevron. */
@Composable
fun BotEntryRow(entry: ChatBotEntry, onClick: () -> Unit) {
    val p = Falcon.colors
    // The row's test tag embeds the bot's username.
    Row(
        Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 16.dp, end = 12.dp, top = 10.dp, bottom = 10.dp)
            .testTag("group.bot.${entry.username}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Avatar(entry.id, entry.title, entry.avatar, 40.dp)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // weight(1f, fill = false) lets a long title shrink and ellipsize while the badge
                // stays right after it instead of being pushed to the far edge.
                Text(
                    entry.title, color = p.textPrimary, style = TextStyle(fontSize = 16.sp), maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false)
                )
                BotBadge()
            }
            // Inactive bots get the danger color, which matches the off wording from botSeesLine.
            Text(
                botSubtitle(entry),
                color = if (entry.isActive) p.textSecondary else p.danger,
                style = TextStyle(fontSize = 12.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("group.bot.sees")
            )
        }
        // The chevron has a null content description, so it is decorative only.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = p.textTertiary, modifier = Modifier.size(20.dp))
    }
}

/** Full subtitle text for a bot row — adds the admin tag only to an *active* bot. */
@Composable
fun botSubtitle(entry: ChatBotEntry): String {
    val seesLine = botSeesLine(entry)
    // The admin label is prefixed only for active bots. An active admin that sees all gets "admin
    // · sees-all line", while an inactive admin gets just the off line.
    return if (entry.isAdmin && entry.isActive) "${stringResource(R.string.group_member_admin)} · $seesLine" else seesLine
}

/** Server-side user search for adding a bot to this channel; lists only bots that are not in [exclude]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BotSearchSheet(
    app: AppContainer,
    exclude: Set<String>,
    onDismiss: () -> Unit,
    onPick: (UserBasic) -> Unit
) {
    val p = Falcon.colors
    val context = LocalContext.current
    // Every edit to query restarts the search effect below.
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<UserBasic>>(emptyList()) }
    // searched becomes true only after a successful search, which separates "nothing found" from
    // "not searched yet".
    var searched by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) } // null = no error
    // retryTick has no other use than to re-key the LaunchedEffect so the same query runs again.
    var retryTick by remember { mutableIntStateOf(0) }
    // A change to query or retryTick cancels the running block and starts a new one; that
    // cancellation, even mid-delay, is what debounces typing.
    LaunchedEffect(query, retryTick) {
        // The input is trimmed and one leading @ is removed. "@ab" searches "ab", but "@a" becomes
        // "a" and is too short.
        val name = query.trim().removePrefix("@")
        // The error and searched flag are reset at the start of each run, so stale messages vanish
        // as soon as the user types.
        searchError = null
        searched = false
        // Fewer than two characters clears the results without calling the server.
        if (name.length < 2) {
            results = emptyList()
            return@LaunchedEffect
        }
        // A newer keystroke cancels this delay, so only input that stays unchanged for 300 ms
        // reaches searchUsers.
        delay(300) // simple debounce — don't hit the search RPC on every keystroke
        runCatching { app.api.searchUsers(name) }
            .onSuccess { found ->
                results = found.filter { it.accountKind == "bot" && it.id !in exclude }
                searched = true
            }
            .onFailure {
                // runCatching also catches cancellation. Rethrowing it keeps a superseded search
                // or a closing sheet from showing an error.
                if (it is CancellationException) throw it
                results = emptyList()
                // On failure the results are cleared, and the failure becomes a display message
                // with group_search_failed as its resource.
                searchError = Failure(it, R.string.group_search_failed).text(context)
            }
    }

    // The sheet never closes itself; the caller decides through onDismiss and onPick.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = p.surfaceSecondary) {
        Column(
            Modifier.navigationBarsPadding().imePadding().padding(bottom = 16.dp)
                .testTag("group.bots.search")
        ) {
            Text(
                stringResource(R.string.botg_add_bot_row),
                color = p.textPrimary,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(stringResource(R.string.botg_search_bots_hint), color = p.textTertiary) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("group.bots.search.field")
            )
            // The error row appears only while searchError is non-null, and its retry button bumps
            // retryTick to re-run the current query.
            searchError?.let { err ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(err, color = p.textSecondary, style = TextStyle(fontSize = 13.sp), modifier = Modifier.weight(1f))
                    TextButton(onClick = { retryTick++ }) {
                        Text(stringResource(R.string.action_retry), color = p.accent)
                    }
                }
            }
            // The empty message shows only after a successful search that yields nothing once
            // filtered, not while the input is too short or has failed.
            if (searched && results.isEmpty()) {
                Text(stringResource(R.string.botg_no_bots_found), color = p.textTertiary, style = TextStyle(fontSize = 13.sp),
                    modifier = Modifier.padding(horizontal = 20.dp))
            }
            // The result list is capped at 320dp tall and scrolls past that.
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                // Keying items by id keeps each row's identity stable when the results list is
                // replaced.
                items(results, key = { it.id }) { bot ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(bot) }
                            .padding(start = 16.dp, end = 12.dp, top = 12.dp, bottom = 12.dp)
                            .testTag("group.bots.option.${bot.username}"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Avatar(bot.id, bot.displayName, bot.avatar, 36.dp)
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(bot.displayName, color = p.textPrimary, fontSize = 15.sp, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                                BotBadge()
                            }
                            // The username is shown under the display name with an @ prefix.
                            Text("@${bot.username}", color = p.textTertiary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}
