package org.lorvavex.app.ui.chats

import android.content.res.Resources
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.PublicChannelCard
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.EmptyPreset
import org.lorvavex.app.ui.common.EmptyState
import org.lorvavex.app.ui.common.SectionTitle
import org.lorvavex.app.ui.common.SectionTitleStyle
import org.lorvavex.app.ui.stories.StoriesBar

// Lazy list body of the chat list.
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.chatListItems(
    state: ChatListState,
    chats: List<Chat>,
    query: String,
    searching: Boolean,
    showRecent: Boolean,
    resources: Resources,
    colors: FalconColors,
    model: ChatListViewModel,
    callsState: State<List<OngoingGroupCall>>,
    archivedCount: Int,
    myId: String,
    onChatClick: (Chat) -> Unit,
    onStoryClick: (StoryGroup) -> Unit,
    onAddStory: () -> Unit,
    onItemLongPress: (Chat) -> Unit,
    onItemMenu: (Chat) -> Unit,
    onItemPinned: (Chat, Boolean) -> Unit,
    onCallClick: (OngoingGroupCall) -> Unit,
    onArchiveClick: () -> Unit,
    onChannelClick: (PublicChannelCard) -> Unit,
) {
    // The recent personal chats strip replaces the rest of the list when shown.
    if (showRecent) {
        stickyHeader {
            SectionTitle(
                title = stringResource(R.string.chats_section_recent),
                style = SectionTitleStyle.Small,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.chatsBackground),
            )
        }
        // Only personal chats qualify, at most six, in the order the chats list already has. Fewer
        // matches just give fewer rows.
        val recent = chats
            .filter { it.type == "personal" }
            .take(6)
        // The "recent-" prefix keeps these keys apart from the plain chat ids the full list uses.
        // LazyColumn throws on duplicate keys, and the prefix also keeps rows from being matched
        // across the two modes.
        items(recent.size, key = { "recent-${recent[it].id}" }) { i ->
            RecentChatRow(recent[i], query, onClick = onChatClick)
        }
        // Returning here leaves out stories, calls, the archive row, all search sections and the
        // empty state.
        return
    }
    // Stories, ongoing calls and the archive row appear only outside search.
    if (!searching) {
        item(key = "stories") {
            StoriesBar(
                myStory = state.myStory,
                others = state.otherStories,
                query = query,
                myName = state.me?.displayName.orEmpty(),
                myAvatar = state.me?.avatar,
                onStoryClick = onStoryClick,
                onAddStory = onAddStory,
            )
        }
        // Ongoing group calls.
        val calls = callsState.value
        // Keyed by the call's chat id with a "call-" prefix, so a chat with an ongoing call can
        // also have its normal chat row without a key clash.
        items(calls.size, key = { "call-${calls[it].chat.id}" }) { i ->
            OngoingCallRow(calls[i], query, resources, onOpen = onChatClick, onClick = onCallClick)
        }
        // No archive row when the count is zero or negative.
        if (archivedCount > 0) {
            item(key = "archive") {
                ArchiveRow(
                    count = archivedCount,
                    unreadHidden = state.archivedUnread,
                    onClick = onArchiveClick,
                )
            }
        }
    }
    items(chats.size, key = { chats[it].id }) { i ->
        ChatRow(
            chats[i], state, model, query, myId,
            onLongPress = onItemLongPress,
            onClick = onChatClick,
            onMenu = onItemMenu,
            onPin = onItemPinned,
        )
    }
    // Public channels matching the search.
    if (searching && state.channelHits.isNotEmpty()) {
        stickyHeader(key = "channels-head") {
            SectionTitle(
                title = stringResource(R.string.chats_section_channels),
                style = SectionTitleStyle.Small,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.chatsBackground)
                    .testTag("search.channels"),
            )
        }
        // The "pub-" prefix keeps channel keys distinct from any chat id that might coincide.
        items(state.channelHits.size, key = { "pub-${state.channelHits[it].id}" }) { i ->
            ChannelRow(state.channelHits[i], onClick = onChannelClick)
        }
    }

    // Cross-chat message search hits, deduplicated by id so the list keys stay unique.
    if (state.messageHits.isNotEmpty()) {
        stickyHeader {
            SectionTitle(
                title = stringResource(R.string.chats_section_messages),
                style = SectionTitleStyle.Small,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.chatsBackground),
            )
        }
        val hits = state.messageHits.distinctBy { it.id }
        items(hits.size, key = { "hit-${hits[it].id}" }) { i ->
            MessageHitRow(hits[i], state, query, resources, onClick = onChatClick)
        }
    }

    // Empty state once nothing is listed and no search is running.
    if (chats.isEmpty() && state.messageHits.isEmpty() && state.channelHits.isEmpty() && !state.searching) {
        item(key = "empty") {
            // This reads the searching parameter, not state.searching. With a query active, the
            // empty state shows the search icon and the nothing-found title, with no hint.
            EmptyState(
                icon = if (searching) Icons.Rounded.Search else Icons.Outlined.Forum,
                title = stringResource(if (searching) R.string.nothing_found else R.string.chats_empty_title),
                palette = EmptyPreset.Chats,
                hint = if (searching) null else stringResource(R.string.chats_empty_hint),
            )
        }
    }
}
