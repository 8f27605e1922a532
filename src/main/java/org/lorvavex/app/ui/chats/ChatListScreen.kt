/*
 * Renders the chat list tab in Compose. ChatList builds the list of chats to show: without a query
 * it uses the precomputed visibleChats, and with one it filters all chats in the state. It then
 * hands that list to chatListItems, which fills the LazyColumn. The body is either a short strip
 * of recent personal chats, or the full layout: stories, ongoing calls, the archive entry, chat
 * rows, channel hits, message hits and an empty state. ChatListRow wraps one chat in a swipe row
 * with a context menu and sends actions to ChatListViewModel. PublicChannelRow draws one channel
 * search hit.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatFolder
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.dismissKeyboardOnScroll
import org.lorvavex.app.ui.common.dismissSwipeRowsOnScroll
import org.lorvavex.app.ui.common.tabContentPadding
import android.content.res.Resources
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.State
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.PublicChannelCard
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.EmptyPreset
import org.lorvavex.app.ui.common.EmptyState
import org.lorvavex.app.ui.common.SectionTitle
import org.lorvavex.app.ui.common.SectionTitleStyle
import org.lorvavex.app.ui.stories.StoriesBar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.BotRules
import org.lorvavex.app.data.isArchived
import org.lorvavex.app.ui.common.LocalTabContext
import org.lorvavex.app.ui.common.SwipeAction
import org.lorvavex.app.ui.common.SwipeRevealRow
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar

// Chat list with search filter, de-duplication by chat id and the list items.
@Composable
internal fun ChatList(
    state: ChatListState,
    model: ChatListViewModel,
    listState: LazyListState,
    myId: String,
    query: String,
    suggestions: Boolean,
    menuFor: String?,
    onMenu: (String?) -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenChannelPreview: (String) -> Unit,
    onOpenStory: (StoryGroup) -> Unit,
    onCreateStory: () -> Unit,
    onOpenArchive: () -> Unit,
    onDelete: (Chat) -> Unit,
    onToggleFolder: (ChatFolder, String) -> Unit,
    onJoinCall: (Chat) -> Unit,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val resources = context.resources
    val hasQuery = query.isNotEmpty()
    // The State itself, not its value, is passed down, so chatListItems reads .value while it
    // builds the list.
    val ongoingCalls = model.ongoingCalls.collectAsState()
    // With no query the list is state.visibleChats. With a query the search runs over all of
    // state.chats, and a chat is kept if matchesQuery accepts its title or preview, or
    // matchesPublicName accepts it. distinctBy sits outside remember and runs on every
    // recomposition, keeping the first chat for each id. This matters because chat rows are keyed
    // by raw id, and LazyColumn throws on duplicate keys. For example, two entries with id "c1"
    // become one row.
    val chats = remember(state.chats, query, state.folder, state.folders, myId) {
        if (!hasQuery) {
            state.visibleChats
        } else {
            state.chats.filter { chat ->
                val title = rowTitle(chat, myId, resources)
                // Only the last message is turned into a preview. A chat with no messages gets an
                // empty preview, so only its title or public name can match.
                val preview = chat.messages.lastOrNull()?.let { preview(it, resources) }.orEmpty()
                matchesQuery(title, preview, query) || matchesPublicName(chat, query)
            }
        }
    }.distinctBy { it.id }
    // A count of zero hides the archive entry in chatListItems.
    val archivedCount = state.archivedChats.count()
    // Scrolling closes the keyboard and any open swipe rows. The list content is padded at the
    // bottom by 76.dp.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .dismissKeyboardOnScroll()
            .dismissSwipeRowsOnScroll(),
        state = listState,
        contentPadding = tabContentPadding(bottom = 76.dp)
    ) {
        // Every argument is named, so the order here does not have to match the parameter order.
        chatListItems(
            suggestions = suggestions,
            state = state,
            hasQuery = hasQuery,
            archivedCount = archivedCount,
            chats = chats,
            colors = colors,
            myId = myId,
            onOpenChat = onOpenChat,
            onOpenStory = onOpenStory,
            onCreateStory = onCreateStory,
            ongoingCalls = ongoingCalls,
            resources = resources,
            onJoinCall = onJoinCall,
            onOpenArchive = onOpenArchive,
            model = model,
            menuFor = menuFor,
            onMenu = onMenu,
            onDelete = onDelete,
            onToggleFolder = onToggleFolder
            ,
            onOpenChannelPreview = onOpenChannelPreview
        )
    }
}

// Lazy list body of the chat list.
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.chatListItems(
    suggestions: Boolean,
    state: ChatListState,
    hasQuery: Boolean,
    archivedCount: Int,
    chats: List<Chat>,
    colors: FalconColors,
    myId: String,
    onOpenChat: (String) -> Unit,
    onOpenStory: (StoryGroup) -> Unit,
    onCreateStory: () -> Unit,
    ongoingCalls: State<List<OngoingGroupCall>>,
    resources: Resources,
    onJoinCall: (Chat) -> Unit,
    onOpenArchive: () -> Unit,
    model: ChatListViewModel,
    menuFor: String?,
    onMenu: (String?) -> Unit,
    onDelete: (Chat) -> Unit,
    onToggleFolder: (ChatFolder, String) -> Unit,
    onOpenChannelPreview: (String) -> Unit,
) {
    // The recent personal chats strip replaces the rest of the list when shown.
    if (suggestions) {
        // The header stays pinned at the top while the recent items scroll under it.
        stickyHeader {
            SectionTitle(
                text = stringResource(R.string.chats_section_recent),
                style = SectionTitleStyle.Small,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.chatsBackground),
            )
        }
        // These are the first six personal chats in the order of the list passed in, which may
        // already be search-filtered. With ten personal chats and three groups, six personal rows
        // appear. With none, only the header shows.
        val recent = chats
            .filter { it.type == "personal" }
            .take(6)
        // The early return skips stories, calls, chat rows, channel and message hits, and the
        // empty state.
        items(recent.size, key = { "recent-${recent[it].id}" }, itemContent = SuggestionItem(recent, myId, onOpenChat))
        return
    }
    if (!hasQuery) {
        // The fixed key "stories" lets the bar keep its place and state across updates.
        item(key = "stories") {
            StoriesBar(
                mine = state.myStory,
                others = state.otherStories,
                myId = myId,
                myName = state.me?.displayName.orEmpty(),
                myAvatar = state.me?.avatar,
                onOpen = onOpenStory,
                onCreate = onCreateStory,
            )
        }
        // Ongoing group calls.
        val calls = ongoingCalls.value
        // Call keys carry a "call-" prefix, so they do not clash with chat rows that use the same
        // chat id as a raw key.
        items(calls.size, key = { "call-${calls[it].chat.id}" }) { i ->
            OngoingCallRow(calls[i], myId, resources, onOpen = onOpenChat, onJoin = onJoinCall)
        }
        // The archive entry shows only when no query is set and at least one chat is archived.
        if (archivedCount > 0) {
            item(key = "archive") {
                ArchiveRow(
                    count = archivedCount,
                    unread = state.archivedUnread,
                    onClick = onOpenArchive,
                )
            }
        }
    }
    // Chat rows are added both with and without a query. They are keyed by the bare chat id, which
    // stays unique because of the distinctBy in ChatList.
    items(
        chats.size,
        key = { chats[it].id },
        itemContent = ChatListItemsContent12(chats, state, model, myId, menuFor, onMenu, onOpenChat, onDelete, onToggleFolder),
    )
    // Public channels matching the search.
    if (hasQuery && state.channelHits.isNotEmpty()) {
        // This is the only section header with an explicit key, and its test tag marks the channel
        // section for UI tests.
        stickyHeader(key = "channels-head") {
            SectionTitle(
                text = stringResource(R.string.chats_section_channels),
                style = SectionTitleStyle.Small,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.chatsBackground)
                    .testTag("search.channels"),
            )
        }
        // The "pub-" prefix keeps channel keys apart from chat-row keys even if a channel id
        // equals a chat id.
        items(
            state.channelHits.size,
            key = { "pub-${state.channelHits[it].id}" },
            itemContent = ChatListItemsChannelContent16(state.channelHits, onOpenChannelPreview),
        )
    }

    // Cross-chat message search hits, deduplicated by id so the list keys stay unique.
    if (state.messageHits.isNotEmpty()) {
        // This header uses no key, so Compose gives it its own position-based key.
        stickyHeader {
            SectionTitle(
                text = stringResource(R.string.chats_section_messages),
                style = SectionTitleStyle.Small,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.chatsBackground),
            )
        }
        // The hits are deduplicated here, so the items call sees a list where each id appears only
        // once.
        val hits = state.messageHits.distinctBy { it.id }
        items(hits.size, key = { "hit-${hits[it].id}" }, itemContent = FoundMessageItem(hits, state, myId, resources, onOpenChat))
    }

    // Empty state once nothing is listed and no search is running.
    if (chats.isEmpty() && state.messageHits.isEmpty() && state.channelHits.isEmpty() && !state.searching) {
        // With a query, the state shows a search icon and the not-found title with no hint.
        // Without one, it shows the forum icon, the empty-chats title and a hint. While
        // state.searching is true nothing appears, so a pending search does not flash "nothing
        // found".
        item(key = "empty") {
            EmptyState(
                icon = if (hasQuery) Icons.Rounded.Search else Icons.Outlined.Forum,
                title = stringResource(if (hasQuery) R.string.nothing_found else R.string.chats_empty_title),
                preset = EmptyPreset.Chats,
                text = if (hasQuery) null else stringResource(R.string.chats_empty_hint),
            )
        }
    }
}

/**
 * Renders one chat as a swipe-to-reveal row with delete and archive/unarchive actions, plus a
 * context menu. Visibility of the menu is controlled by menuOpen. The bot-related open flag is
 * worked out from BotRules and passed, with the row's other data, to chatRowContent.
 */
@Composable
internal fun ChatListRow(
  chat: Chat,
  state: ChatListState,
  model: ChatListViewModel,
  myId: String,
  menuOpen: Boolean,
  onMenu: (String?) -> Unit,
  onOpen: () -> Unit,
  onDelete: () -> Unit,
  onToggleFolder: (ChatFolder) -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = Falcon.colors
  val context = LocalContext.current
  val resources = context.resources
  // Archive state depends on myId, so it is per viewer. It picks both the swipe label and icon and
  // is passed to BotRules.
  val archived = chat.isArchived(myId)
  // Both flows are collected as state, so a change in either recomposes the row and recomputes
  // open.
  val manage by BotsSupport.manage.collectAsState()
  val miniapps by BotsSupport.miniapps.collectAsState()
  // A non-empty query means the list is being searched.
  val searching = state.query.isNotEmpty()
  val bot = LocalTabContext.current
  // The fourth argument is always false here. The result only travels on to chatRowContent.
  val open =
    BotRules.chatRowOpen(
      chat,
      myId,
      archived,
      false,
      searching,
      BotsSupport.nest,
      manage,
      miniapps,
    )
  // The Box stacks the swipe row and the context menu in the same bounds, aligned to the top
  // start.
  Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    // The delete action comes first and uses the system red. The archive action uses the tertiary
    // text colour. Its lambda is remembered per model and chat, so a new lambda is made only when
    // one of those changes.
    SwipeRevealRow(
      actions =
        listOf(
          SwipeAction(
            stringResource(R.string.chat_swipe_delete),
            Icons.Outlined.Delete,
            systemRed(),
            onDelete,
          ),
          SwipeAction(
            stringResource(
              if (archived) R.string.chat_swipe_unarchive else R.string.chat_swipe_archive
            ),
            if (archived) Icons.Outlined.Unarchive else Icons.Outlined.Archive,
            colors.textTertiary,
            remember(model, chat) { { model.toggleArchive(chat.id) } },
          ),
        ),
      contentPadding = chatRowPadding,
      shape = RoundedCornerShape(22.dp),
    ) {
      // context and bot are passed on unchanged, next to the open flag worked out above.
      chatRowContent(chat, myId, state, resources, onOpen, onMenu, open, context, bot)
    }
    // Arguments are positional, so their order must match ChatContextMenu's parameters. Dismissing
    // calls onMenu(null). The pin, mute (in seconds) and archive lambdas are remembered per model
    // and chat. The archive item calls the same toggleArchive as the swipe action.
    ChatContextMenu(
      menuOpen,
      remember(onMenu) { { onMenu(null) } },
      chat,
      myId,
      state.folders,
      remember(model, chat) { { model.togglePin(chat.id) } },
      remember(model, chat) { { seconds: Int -> model.setMute(chat.id, seconds) } },
      onToggleFolder,
      remember(model, chat) { { model.toggleArchive(chat.id) } },
      onDelete,
    )
  }
}

/**
 * Chat-list row for a public channel the search matched. Shows the localized subscriber count in
 * place of a preview.
 */
@Composable
internal fun PublicChannelRow(card: PublicChannelCard, onClick: () -> Unit) {
    val c = Falcon.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp)
            .testTag("search.channel.${card.publicName}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null channel name becomes an empty string both for the avatar and the title below.
        Avatar(id = card.id, name = card.name ?: "", path = card.avatar, size = 50.dp)
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = card.name ?: "",
                    style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                    color = c.chatsText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The gold 14.dp badge appears only for verified channels and carries an
                // accessibility label.
                if (card.isVerified) {
                    Icon(
                        Icons.Filled.Verified, contentDescription = stringResource(R.string.a11y_verified),
                        tint = c.chatsGold, modifier = Modifier.size(14.dp)
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The handle takes the remaining width and is ellipsized. The unweighted
                // subscriber text is measured first and, with softWrap off, keeps its full width.
                Text(
                    text = "@${card.publicName}",
                    style = FalconType.subheadline,
                    color = c.chatsTextSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // subscriberCount both picks the plural form and fills the format argument. For
                // example, 1 selects the singular form, while 1200 selects another form and prints
                // 1200.
                Text(
                    text = " · " + pluralStringResource(R.plurals.plural_subscribers, card.subscriberCount, card.subscriberCount),
                    style = FalconType.subheadline,
                    color = c.chatsTextSecondary,
                    maxLines = 1,
                    softWrap = false
                )
            }
        }
    }
}
