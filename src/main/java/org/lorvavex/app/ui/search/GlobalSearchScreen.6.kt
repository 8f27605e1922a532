package org.lorvavex.app.ui.search

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.BotOpen
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.PublicChannelCard
import org.lorvavex.app.data.SearchScopes
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.data.channelSubscriberCount

@Composable
private fun PersonRow(
    basic: UserBasic,
    open: BotOpen?,
    onOpen: (BotOpen) -> Unit,
    onClick: () -> Unit,
) {
    // A blank display name falls back to the username.
    val title = basic.displayName.ifBlank { basic.username }
    SearchRow(
        id = basic.id,
        title = title,
        subtitle = if (SearchScopes.isBot(basic)) stringResource(R.string.gsearch_bot) else "@${basic.username}",
        avatar = basic.avatar,
        verified = basic.isVerified,
        tag = "gsearch.person.${basic.username}",
        onClick = onClick,
        // The open capsule is shown only when there is an open target; its click
        // is remembered per callback and target.
        content = open?.let { bot ->
            {
                val open = remember(onOpen, bot) { { onOpen(bot) } }
                BotOpenCapsule(bot, basic.username, title, open)
            }
        },
    )
}

/**
 * The "open [bot app]" capsule, rendered inside the person row.
 */
@Composable
internal fun BotOpenCapsule(
    open: BotOpen,
    username: String,
    botName: String,
    onClick: () -> Unit,
) {
    val appName = when (open) {
        // A built-in App: its own name.
        is BotOpen.App -> open.app.name
        // Otherwise the "my bots" title.
        BotOpen.MyBots -> stringResource(R.string.mybots_title)
    }
    // Accessible label naming the target; falls back to the bot's name.
    val label = stringResource(
        R.string.p4_open_a11y,
        appName.ifBlank { botName },
    )
    OpenCapsule(onClick, "gsearch.person.open.$username", label)
}

// Stable lazy-list keys for the chats scope's rows.
internal fun chatsScopeChatKey(chat: Chat): Any = "chat-${chat.id}"
/**
 * The differing prefixes keep a chat, a person and a message that share an id from producing the
 * same key.
 */
internal fun chatsScopeUserKey(user: UserBasic): Any = "person-${user.id}"
internal fun chatsScopeMessageKey(message: Message): Any = "msg-${message.id}"

private fun LazyListScope.channelsScope(
    state: GlobalSearchState,
    chats: List<Chat>,
    myId: String?,
    opening: Boolean,
    titleOf: (Chat) -> String,
    onOpenChat: (String) -> Unit,
    onOpenPreview: (String) -> Unit,
    onRetry: () -> Unit,
) {
    // Trimming makes a whitespace-only query count as empty, and the trimmed text is also what
    // gets matched.
    val q = state.query.trim()
    // Channels the user is a member of, filtered by the query.
    val mine = SearchScopes.myChannels(chats)
        .filter { q.isEmpty() || SearchScopes.matchesChat(titleOf(it), it.publicName, q) }
    if (mine.isNotEmpty()) {
        section("myChannels", R.string.gsearch_section_my_channels)
        // The "mych-" and "pub-" prefixes keep keys distinct between the two sections, since a
        // lazy list rejects duplicate keys.
        items(mine, key = { "mych-${it.id}" }) { c ->
            val open = remember(onOpenChat, c) { { onOpenChat(c.id) } }
            ChannelRow(c.id, titleOf(c), c.avatar, c.isVerified, c.publicName, channelSubscriberCount(c),
                "gsearch.mychannel.${c.id}", open)
        }
    }
    // Public channels, only once a query is typed and public results are enabled.
    val pubDisabled = q.isEmpty() || !opening
    // With a blank query this is always empty, so an empty result then depends only on the user's
    // own channels.
    val pub = if (pubDisabled) {
        emptyList()
    } else {
        // Channels already among the user's chats are excluded.
        SearchScopes.foreignChannels(state.channels, chats.mapTo(HashSet()) { it.id })
    }
    if (pub.isNotEmpty()) {
        section("channels", R.string.gsearch_section_channels)
        items(pub, key = { "pub-${it.id}" }) { card ->
            val open = remember(onOpenPreview, card) { { onOpenPreview(card.id) } }
            PublicRow(card, open)
        }
    }
    // The empty or failed state is shown only when neither section has a row.
    if (mine.isEmpty() && pub.isEmpty()) emptyOrFailed(state, R.string.gsearch_nothing, onRetry)
}

@Composable
private fun PublicRow(card: PublicChannelCard, onClick: () -> Unit) {
    // A null name is shown as an empty title. The test tag is built from the public name, not the
    // id.
    ChannelRow(card.id, card.name ?: "", card.avatar, card.isVerified, card.publicName,
        card.subscriberCount, "gsearch.channel.${card.publicName}", onClick)
}
