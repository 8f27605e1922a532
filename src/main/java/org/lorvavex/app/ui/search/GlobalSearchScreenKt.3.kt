package org.lorvavex.app.ui.search

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.BotOpen
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.P4Rules
import org.lorvavex.app.data.SearchScopes
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.data.avatarUrl
import org.lorvavex.app.ui.chats.FoundMessageRow
import org.lorvavex.app.ui.chats.rowAvatarId

// Recent chats for an empty query; otherwise matching chats, people and messages.
private fun LazyListScope.chatsScope(
    state: GlobalSearchState,
    chats: List<Chat>,
    myId: String,
    titleOf: (Chat) -> String,
    onOpenChat: (String) -> Unit,
    onOpenPerson: (UserBasic) -> Unit,
    onOpenMessage: (String, String) -> Unit,
    onRetry: () -> Unit,
    botOpen: BotOpenRule,
    onBotOpen: (BotOpen) -> Unit,
) {
    // Trimming means a whitespace-only query counts as empty and shows recent chats instead of
    // running a search.
    val q = state.query.trim()
    if (q.isEmpty()) {
        // Recent chats from the local roster.
        val recent = SearchScopes.recent(chats)
        if (recent.isNotEmpty()) {
            section("recent", R.string.gsearch_section_recent)
            items(recent, key = { "recent-${it.id}" }) { chat ->
                SearchRow(
                    avatarUrl = rowAvatarId(chat, myId),
                    title = titleOf(chat),
                    subtitle = null,
                    avatarId = avatarUrl(chat, myId),
                    verified = chat.isVerified(),
                    testTag = "gsearch.chat.${chat.id}",
                    onClick = remember(onOpenChat, chat) { { onOpenChat(chat.id) } },
                )
            }
        }
        // Returning here keeps the result sections and the empty state out of the recent view.
        return
    }

    // CHATS section — local chats matching the query by title or public name.
    val matched = chats.filter { SearchScopes.matchesChat(titleOf(it), it.publicName, q) }
    // PEOPLE section — server people, minus the peers of matched personal chats.
    val personalPeerIds = matched.filter { it.type == "personal" }
        .mapNotNull { it.members.firstOrNull { m -> m.userId != myId }?.userId }
        .toSet()
    // Dropping the peers of matched personal chats keeps a person from showing both as a chat row
    // and as a person row.
    val people = SearchScopes.people(state.people, personalPeerIds, myId)
    // People rows sit under the chats header, so the header appears when either list has entries.
    if (matched.isNotEmpty() || people.isNotEmpty()) {
        section("chats", R.string.gsearch_section_chats)
        items(matched, key = { it.id }) { chat ->
            // Rows with a bot open action get a trailing action.
            val open = P4Rules.chatRowOpen(chat, myId, false, false, false,
                botOpen.nest, botOpen.manage1, botOpen.miniapps)
            val peer = chat.members.firstOrNull { it.userId != myId }?.user
            SearchRow(
                avatarUrl = rowAvatarId(chat, myId),
                title = titleOf(chat),
                subtitle = chat.publicName?.takeIf { it.isNotBlank() }?.let { "@$it" },
                avatarId = avatarUrl(chat, myId),
                verified = chat.isVerified(),
                isFavorites = chat.type == "favorites",
                testTag = "gsearch.chat.${chat.id}",
                onClick = remember(onOpenChat, chat) { { onOpenChat(chat.id) } },
                trailingAction = if (open == null) null else {
                    { BotOpenAction(open, peer, titleOf(chat), onBotOpen) }
                },
            )
        }
        items(people, key = { it.userId }) { basic ->
            // A bot peer gets its open action; else a normal row.
            val open = SearchScopes.personOpen(basic, botOpen.nest, botOpen.manage1, botOpen.miniapps)
            // The click lambda is remembered per callback and person, so it is rebuilt only when
            // one of them changes.
            PersonRow(
                basic = basic,
                open = open,
                onBotOpen = onBotOpen,
                onClick = remember(onOpenPerson, basic) { { onOpenPerson(basic) } },
            )
        }
    }

    // MESSAGES section — server results, deduplicated by id.
    val messages = state.messages.distinctBy { it.id }
    if (messages.isNotEmpty()) {
        section("messages", R.string.gsearch_section_messages)
        // Lazy list keys must be unique, which is why messages are deduplicated by id above.
        items(messages, key = { it.id }) { message ->
            val chatTitle = chats.firstOrNull { it.id == message.chatId }?.let { titleOf(it) }
                ?: stringResource(R.string.chat_fallback_title)
            // A message whose chat is missing from the local roster gets the generic chat title.
            FoundMessageRow(
                message = message,
                chatTitle = chatTitle,
                onClick = remember(onOpenMessage, message) { { onOpenMessage(message.chatId, message.id) } },
                modifier = Modifier.testTag("gsearch.message.${message.id}"),
            )
        }
    }

    // The nothing-found or failed state shows only when all three lists came out empty.
    if (people.isEmpty() && messages.isEmpty() && matched.isEmpty()) {
        emptyOrFailed(state, R.string.gsearch_nothing, onRetry)
    }
}
