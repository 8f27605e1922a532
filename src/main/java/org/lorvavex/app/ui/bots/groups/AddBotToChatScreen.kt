/*
 * Builds the screen where a user picks a group or channel to add a bot to, plus the row and
 * empty-state pieces it draws. One keyed effect loads the bot profile and the chat list in
 * parallel and writes them into local state, or records a failure message. A remembered derivation
 * narrows the chats to the selected tab and the search text, and a `when` chooses between the
 * error, loading, empty, no-match and list views. Picking a row reports the chat id through
 * onPick, and the empty state's button reports the current tab through onCreate.
 */
package org.lorvavex.app.ui.bots.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotProfile
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.botTargetChats
import org.lorvavex.app.data.channelSubscriberCount
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.chats.chatPeopleCount
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.FalconSegmented
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.common.SearchPill
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.settings.CapsuleButton
import org.lorvavex.app.ui.settings.CapsuleStyle
import org.lorvavex.app.ui.settings.SettingsTopBar

/**
 * Full-screen picker for the group or channel a bot is added to.
 * Loads the bot and the user's chats, splits them into group and
 * channel tabs and filters them by the search query.
 */
@Composable
fun AddBotToChatScreen(
    app: AppContainer,
    botId: String,
    startPlace: String, // "group" or "channel" — the requested tab
    onBack: () -> Unit,
    onPick: (String) -> Unit,
    onCreate: (String) -> Unit,
) {
    val c = Falcon.colors
    val ctx = LocalContext.current

    // Only the exact string "channel" opens the channel tab; any other value, such as "Channel" or
    // "", opens groups. The tab and query use rememberSaveable so they survive recreation, while
    // the loaded data below uses plain remember and is fetched again by the effect.
    var place by rememberSaveable { mutableStateOf(if (startPlace == "channel") "channel" else "group") }
    var query by rememberSaveable { mutableStateOf("") }
    var myId by remember { mutableStateOf<String?>(null) }
    var bot by remember { mutableStateOf<BotProfile?>(null) }
    var chats by remember { mutableStateOf<List<Chat>?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Bumped by the retry button; as a key of the effect below, each increment restarts the load.
    var attempt by remember { mutableIntStateOf(0) }

    // Runs again whenever botId or attempt changes, cancelling any load still in progress.
    LaunchedEffect(botId, attempt) {
        // Clearing the old message makes the `when` below show the loading view instead of the
        // error while a retry runs.
        failure = null
        myId = app.tokens.currentUserId() ?: ""
        try {
            // Both reads run concurrently inside one scope, so a throw from either cancels the
            // other and reaches the catch below as a single failure.
            val loaded = coroutineScope {
                val botRead = async { loadBotProfile(app, botId) }
                val chatsRead = async { loadChats(app) }
                botRead.await() to chatsRead.await()
            }
            // State is written only after both reads finish, so the screen never shows a bot
            // without its chats or the reverse.
            bot = loaded.first
            chats = loaded.second
        } catch (t: Throwable) {
            // chats is left as it was, so the error view appears only while no list has ever
            // loaded for this composition.
            failure = t.explain(ctx, R.string.botg_load_failed)
        }
    }

    // Recomputed only when one of these four keys changes. The search is trimmed and matched
    // case-insensitively as a substring of the name: " ali " becomes "ali" and matches "Alice
    // group". A chat with no name never matches a non-empty query.
    val visibleChats = remember(chats, place, query, myId) {
        val ofKind = chats?.let { botTargetChats(it, myId ?: "", place) } ?: emptyList()
        val q = query.trim()
        if (q.isEmpty()) ofKind
        else ofKind.filter { it.name.orEmpty().contains(q, ignoreCase = true) }
    }

    // testTagsAsResourceId exposes the testTag values below as resource ids to UI automation
    // tools.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.surface)
            .statusBarsPadding()
            .semantics { testTagsAsResourceId = true }
            .testTag("botadd.screen"),
    ) {
        SettingsTopBar(stringResource(R.string.botg_add_title), onBack = onBack)

        // The bot line appears only once the profile has loaded.
        bot?.let { profile ->
            BotLine(profile)
        }

        // Index 0 is groups and 1 is channels; changing the tab updates place, which refreshes
        // visibleChats.
        FalconSegmented(
            items = listOf(
                stringResource(R.string.botg_tab_groups),
                stringResource(R.string.botg_tab_channels),
            ),
            selected = if (place == "channel") 1 else 0,
            onSelect = { i -> place = if (i == 1) "channel" else "group" },
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("botadd.tabs"),
        )

        SearchPill(
            value = query,
            onValueChange = { query = it },
            placeholder = stringResource(R.string.botg_search),
            testTag = "botadd.search",
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 4.dp),
            height = 44.dp,
            textStyle = FalconType.body,
        )

        // Order matters: a failure is shown only while chats is still null, and loading covers the
        // rest of that null case. A blank query uses the same rule as the trimmed filter, so a
        // query of "   " with no chats of this kind shows the create prompt, not "nothing found".
        when {
            // The !! rests on the failure != null test in this same condition.
            chats == null && failure != null -> ErrorBlock(
                text = failure!!,
                onRetry = { attempt++ },
            )
            chats == null -> LoadingCenter()
            visibleChats.isEmpty() && query.isBlank() -> {
                EmptyChats(place = place, onCreate = onCreate)
            }
            visibleChats.isEmpty() -> Text(
                stringResource(R.string.botg_nothing_found),
                color = c.textSecondary,
                style = FalconType.subheadline,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                textAlign = TextAlign.Center,
            )
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    top = 8.dp,
                    bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 24.dp,
                ),
            ) {
                // Keying by chat.id keeps row identity stable as filtering adds and removes items.
                // first and last come from positions in the filtered list, so the card corners
                // follow what is visible. here is fixed to false on this screen.
                itemsIndexed(visibleChats, key = { _, chat -> chat.id }) { i, chat ->
                    ChatChoiceRow(
                        chat = chat,
                        here = false,
                        first = i == 0,
                        last = i == visibleChats.lastIndex,
                        onClick = { onPick(chat.id) },
                    )
                }
            }
        }
    }
}

/** The bot being added: avatar, name with badge, and username. */
@Composable
private fun BotLine(profile: BotProfile) {
    val c = Falcon.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            id = profile.id,
            name = profile.displayName,
            path = profile.avatar,
            size = 36.dp,
        )
        Column(Modifier.weight(1f)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // weight with fill = false lets a long name shrink and ellipsize while the badge
                // stays right after it.
                Text(
                    profile.displayName,
                    color = c.textPrimary,
                    style = FalconType.headline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                BotBadge()
            }
            // The username line is skipped when it is null or blank.
            profile.username?.takeIf { it.isNotBlank() }?.let { username ->
                Text(
                    "@$username",
                    color = c.textSecondary,
                    style = FalconType.footnote,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * One chat row in a rounded card: avatar, name, and under it either
 * the member / subscriber count or a note that the bot is already
 * there.
 */
@Composable
internal fun ChatChoiceRow(
    chat: Chat,
    here: Boolean,
    first: Boolean,
    last: Boolean,
    onClick: () -> Unit,
) {
    val c = Falcon.colors
    // Only the top of the first row and the bottom of the last row are rounded, so consecutive
    // rows join into one card; a list of one row gets all four corners.
    val top = if (first) 18.dp else 0.dp
    val bottom = if (last) 18.dp else 0.dp
    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = top, topEnd = top, bottomStart = bottom, bottomEnd = bottom))
            .background(c.surfaceSecondary)
            .clickable(onClick = onClick)
            .testTag("botadd.chat." + chat.id),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(
                id = chat.id,
                name = chat.name ?: "",
                path = chat.avatar,
                size = 42.dp,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    chat.name.orEmpty(),
                    color = c.textPrimary,
                    style = FalconType.body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (here) {
                    Text(
                        stringResource(R.string.botg_already_here),
                        color = c.chatsGoldText,
                        style = FalconType.footnote,
                        modifier = Modifier.testTag("botadd.here"),
                    )
                } else {
                    // A chat whose type is "channel" gets the subscriber count and plural; any
                    // other type gets the member count.
                    val channel = chat.type == "channel"
                    val count = if (channel) channelSubscriberCount(chat) else chatPeopleCount(chat)
                    // count is passed twice: once to pick the plural form and once as the number
                    // put into the text.
                    Text(
                        pluralStringResource(
                            if (channel) R.plurals.plural_subscribers else R.plurals.members_count,
                            count,
                            count,
                        ),
                        color = c.textSecondary,
                        style = FalconType.footnote,
                    )
                }
            }
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = c.textTertiary,
                modifier = Modifier.size(20.dp),
            )
        }
        // Dividers go only between rows. The 68dp start inset equals 14dp row padding plus the
        // 42dp avatar plus the 12dp gap, so the line starts under the text, not the avatar.
        if (!last) {
            HorizontalDivider(
                color = c.border,
                thickness = 0.5.dp,
                modifier = Modifier.padding(start = 68.dp),
            )
        }
    }
}

/** Empty state with a button that creates a chat of the current kind. */
@Composable
private fun EmptyChats(place: String, onCreate: (String) -> Unit) {
    val c = Falcon.colors
    // place arrives as "group" or "channel" from the screen's state, and only "channel" selects
    // the channel texts.
    val channel = place == "channel"
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            stringResource(
                if (channel) R.string.botg_empty_channels
                else R.string.botg_empty_groups
            ),
            color = c.textSecondary,
            style = FalconType.body,
            textAlign = TextAlign.Center,
            modifier = Modifier.testTag("botadd.empty"),
        )
        // onCreate receives the current tab value, so the caller learns which kind of chat to
        // create.
        CapsuleButton(
            text = stringResource(
                if (channel) R.string.botg_create_channel
                else R.string.botg_create_group
            ),
            onClick = { onCreate(place) },
            style = CapsuleStyle.Primary,
            modifier = Modifier.testTag("botadd.create"),
        )
        Spacer(Modifier.height(8.dp))
    }
}
