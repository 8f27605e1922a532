/*
 * Builds the global search screen's result list and the controls above it. lazyColumnContent reads
 * the selected scope and hands the matching builder the state, the local chat roster and
 * callbacks. Those callbacks turn taps into chat jumps, mini-app launches, bot screens or share
 * sheets. chatsScope emits its own section headers through section, then rows for chats, people
 * and messages. SearchBar and ScopesCapsule draw the query field and scope tabs, and report taps
 * through callbacks. The media pieces render the grid and its show-more control from the same
 * state.
 */
package org.lorvavex.app.ui.search

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotOpen
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.MiniAppLaunchRequest
import org.lorvavex.app.data.MiniAppRef
import org.lorvavex.app.data.SearchScope
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.miniapp.MiniAppPolicy
import org.lorvavex.app.ui.chat.ChatJump
import org.lorvavex.app.ui.chats.ChatListState
import org.lorvavex.app.ui.chats.rowTitle
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.contacts.ChatOpener
import org.lorvavex.app.ui.settings.shareText
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.glow
import androidx.compose.foundation.lazy.items
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.BotRules
import org.lorvavex.app.data.SearchScopes
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.data.avatarUrl
import org.lorvavex.app.ui.chats.FoundMessageRow
import org.lorvavex.app.ui.chats.rowAvatarId
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import org.lorvavex.app.data.SearchMediaCell
import org.lorvavex.app.design.FalconType

// Fills the result list for the search scope currently selected.
internal fun LazyListScope.lazyColumnContent(
    myId: String,
    onOpenChat: (String) -> Unit,
    model: GlobalSearchViewModel,
    onOpenChannel: (String) -> Unit,
    state: GlobalSearchState,
    chatListState: ChatListState,
    resources: Resources,
    opener: ChatOpener,
    botsEnabled: Boolean,
    appsEnabled: Boolean,
    container: AppContainer,
    onOpenMyBots: () -> Unit,
    channelsEnabled: Boolean,
    onOpenBot: (String) -> Unit,
    context: Context,
    onPendingCard: (MiniAppCard?) -> Unit,
    onRemovingCard: (MiniAppCard?) -> Unit,
) {
    // Each of the four scopes gets its own builder; scopeTitle switches over the same four cases
    // as an expression, so adding a scope means adding a branch there as well as here.
    when (state.scope) {
        // A found message first registers a ChatJump request for that message and then opens its
        // chat, so the target is already set when the chat screen appears. A BotOpen.App result
        // launches the mini-app with source "list" and a hint built from the app's id, short name
        // and name, while BotOpen.MyBots goes to onOpenMyBots.
        SearchScope.Chats -> chatsScope(
            state,
            chatListState.chats,
            myId,
            { chat -> rowTitle(chat, myId, resources) },
            onOpenChat,
            { user -> opener.open(user.id) },
            { chatId, messageId ->
                ChatJump.request(chatId, messageId)
                onOpenChat(chatId)
            },
            model::retry,
            BotOpenRule(BotsSupport.nest, botsEnabled, appsEnabled),
            { open ->
                when (open) {
                    is BotOpen.App ->
                        container.miniApps.open(
                            MiniAppLaunchRequest(
                                "list", open.app.id,
                                hint = MiniAppRef(open.app.id, open.app.shortName, open.app.name)))

                    BotOpen.MyBots -> onOpenMyBots()
                }
            },
        )

        // Channels get the channelsEnabled flag and both openers, since a row may lead either to a
        // chat or to a channel screen.
        SearchScope.Channels -> channelsScope(
            state,
            chatListState.chats,
            myId,
            channelsEnabled,
            { chat -> rowTitle(chat, myId, resources) },
            onOpenChat,
            onOpenChannel,
            model::retry,
        )

        // Opening a bot passes the bot id only when it is not blank, so a card with a blank bot id
        // does nothing. Sharing uses the card's own link, and only falls back to a generated link
        // when that link is blank.
        SearchScope.Apps -> appsScope(
            state,
            model::toggleUsed,
            model::moreApps,
            model::retry,
            { card ->
                container.miniApps.open(
                    MiniAppLaunchRequest(
                        "list",
                        card.id,
                        hint = card.ref(),
                    ),
                )
            },
            { card ->
                card.bot.id.takeIf { it.isNotBlank() }?.let(onOpenBot)
            },
            { card ->
                shareText(
                    context,
                    card.link.ifBlank {
                        // The fallback link is built from the bot username and the card short
                        // name, with null as the third argument.
                        MiniAppPolicy.shareLink(
                            card.bot.username,
                            card.shortName,
                            null,
                        )
                    },
                )
            },
            onPendingCard,
            onRemovingCard,
        )

        // A media cell opens the same way as a found message: the jump request comes first, then
        // the chat is opened.
        SearchScope.Media -> mediaScope(
            state,
            chatListState.chats,
            myId,
            { cell ->
                ChatJump.request(cell.chatId, cell.messageId)
                onOpenChat(cell.chatId)
            },
            model::retry,
            model::moreMedia,
        )
    }
}

/**
 * The caller's pending card is cleared to null before removal starts. The notice with the given
 * message is shown from inside the model's removeUsed callback, so it appears whenever the model
 * invokes that callback.
 */
internal fun removeUsedCard(
    model: GlobalSearchViewModel,
    card: MiniAppCard,
    message: String,
    onStateChanged: (MiniAppCard?) -> Unit,
) {
    onStateChanged(null)
    model.removeUsed(card) {
        Notices.show(message)
    }
}

/**
 * Colors and the close button's description are read here and passed down. The content is wrapped
 * in CapFontScale with 1.35f.
 */
@Composable
internal fun SearchBar(
    value: String,
    onValueChange: (String) -> Unit,
    focus: FocusRequester,
    onClose: () -> Unit,
) {
    val colors = Falcon.colors
    val closeDescription = stringResource(R.string.gsearch_close)
    CapFontScale(1.35f) {
        SearchBarContent(colors, value, onValueChange, onClose, closeDescription, focus)
    }
}

/**
 * This is the outer capsule height. Each tab is 8dp shorter (48 − 8 = 40dp), which matches the
 * Row's 4dp padding above and below.
 */
private val SCOPES_HEIGHT = 48.dp

@Composable
internal fun ScopesCapsule(
    scopes: List<SearchScope>,
    selectedScope: SearchScope,
    onSelect: (SearchScope) -> Unit,
    state: ScrollState,
    colors: FalconColors,
    modifier: Modifier = Modifier,
) {
    val feedback = LocalHapticFeedback.current
    Box(
        modifier = modifier
            .height(SCOPES_HEIGHT)
            .glow(CircleShape, colors.tabBarShadow, 16.dp, 4.dp)
            .clip(CircleShape)
            .background(colors.tabBarFill)
            .border(1.dp, colors.tabBarBorder, CircleShape)
            .testTag("gsearch.scopes"),
    ) {
        Row(
            modifier = Modifier
                .horizontalScroll(state)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            scopes.forEach { scope ->
                val selected = scope == selectedScope
                // The lambda is remembered per feedback, onSelect and scope, so each tab keeps the
                // same click handler across recompositions. The haptic tap fires before onSelect.
                val onClick = remember(feedback, onSelect, scope) { { FalconHaptics.tap(feedback); onSelect(scope) } }
                // The semantics block is remembered per selected value, so accessibility services
                // report which tab is selected. mergeDescendants stays false.
                val selectedProperties: SemanticsPropertyReceiver.() -> Unit = remember(selected) {
                    { this.selected = selected }
                }
                Box(
                    modifier = Modifier
                        .height(SCOPES_HEIGHT - 8.dp)
                        .widthIn(min = 64.dp)
                        .clip(CircleShape)
                        .background(if (selected) colors.accent else Color.Transparent)
                        .clickable(role = Role.Tab, onClick = onClick)
                        .semantics(mergeDescendants = false, properties = selectedProperties)
                        .padding(horizontal = 14.dp)
                        .testTag("gsearch.scope.${scope.key}"),
                    contentAlignment = Alignment.Center,
                ) {
                    // Selected tabs show black semibold text on the accent fill; the others use
                    // chatsText in medium weight on a transparent background.
                    Text(
                        text = stringResource(scopeTitle(scope)),
                        color = if (selected) Color.Black else colors.chatsText,
                        maxLines = 1,
                        style = TextStyle(
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Maps a scope to its label's string resource id. ScopesCapsule resolves that id with
 * stringResource.
 */
internal fun scopeTitle(scope: SearchScope): Int = when (scope) {
    SearchScope.Chats -> R.string.gsearch_scope_chats
    SearchScope.Channels -> R.string.gsearch_scope_channels
    SearchScope.Apps -> R.string.gsearch_scope_apps
    SearchScope.Media -> R.string.gsearch_scope_media
}

/**
 * Adds a result section header as an item of the enclosing lazy list.
 */
internal fun LazyListScope.section(key: String, title: Int) {
    // The "section-" prefix keeps header keys apart from row keys, which use ids or "recent-" plus
    // an id.
    item(key = "section-$key") {
        SearchSectionTitle(
            text = stringResource(title),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("gsearch.section.$key"),
        )
    }
}

// Recent chats for an empty query; otherwise matching chats, people and messages.
internal fun LazyListScope.chatsScope(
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
    // The query is trimmed, so a query of only spaces counts as empty and shows recent chats.
    val q = state.query.trim()
    if (q.isEmpty()) {
        // Recent chats from the local roster.
        val recent = SearchScopes.recent(chats)
        // With an empty query and no recent chats, nothing at all is emitted, not even the empty
        // or failed notice.
        if (recent.isNotEmpty()) {
            section("recent", R.string.gsearch_section_recent)
            items(recent, key = { "recent-${it.id}" }) { chat ->
                SearchRow(
                    avatarId = rowAvatarId(chat, myId),
                    title = titleOf(chat),
                    subtitle = null,
                    avatar = chat.avatarUrl(myId),
                    verified = chat.isVerified,
                    tag = "gsearch.chat.${chat.id}",
                    onClick = remember(onOpenChat, chat) { { onOpenChat(chat.id) } },
                )
            }
        }
        // Returning here skips the chats, people and messages sections, which only apply to a
        // non-empty query.
        return
    }

    // CHATS section — local chats matching the query by title or public name.
    val matched = chats.filter { SearchScopes.matchesChat(titleOf(it), it.publicName, q) }
    // PEOPLE section — server people, minus the peers of matched personal chats.
    val personalPeerIds = matched.filter { it.type == "personal" }
        .mapNotNull { it.members.firstOrNull { m -> m.userId != myId }?.userId }
        .toSet()
    // People found by the server are filtered by the peer ids of matched personal chats. For
    // example, if a matched personal chat has members me and u7, then u7 is in personalPeerIds and
    // is passed to SearchScopes.people along with myId.
    val people = SearchScopes.people(state.people, personalPeerIds, myId)
    // One "chats" header covers both chat rows and people rows, so it appears when either list is
    // non-empty.
    if (matched.isNotEmpty() || people.isNotEmpty()) {
        section("chats", R.string.gsearch_section_chats)
        items(matched, key = { it.id }) { chat ->
            // Rows with a bot open action get a trailing action.
            val open = BotRules.chatRowOpen(chat, myId, false, false, false,
                botOpen.nest, botOpen.manage1, botOpen.miniapps)
            // The peer is the user of the first member who is not the current user, and it is
            // given to the trailing capsule. It is null when the chat has no other member.
            val peer = chat.members.firstOrNull { it.userId != myId }?.user
            SearchRow(
                avatarId = rowAvatarId(chat, myId),
                title = titleOf(chat),
                subtitle = chat.publicName?.takeIf { it.isNotBlank() }?.let { "@$it" },
                avatar = chat.avatarUrl(myId),
                verified = chat.isVerified,
                isFavorites = chat.type == "favorites",
                tag = "gsearch.chat.${chat.id}",
                onClick = remember(onOpenChat, chat) { { onOpenChat(chat.id) } },
                trailing = if (open == null) null else botOpenCapsuleContent(open, peer, titleOf, chat, onBotOpen),
            )
        }
        items(people, key = { it.id }) { basic ->
            // A bot peer gets its open action; else a normal row.
            val open = SearchScopes.personOpen(basic, botOpen.nest, botOpen.manage1, botOpen.miniapps)
            // The row receives both the bot open action, which may be null, and a plain click that
            // opens the person through onOpenPerson.
            PersonRow(
                basic = basic,
                open = open,
                onOpen = onBotOpen,
                onClick = remember(onOpenPerson, basic) { { onOpenPerson(basic) } },
            )
        }
    }

    // MESSAGES section — server results, deduplicated by id.
    val messages = state.messages.distinctBy { it.id }
    // Messages are deduplicated by id because each id is used as a lazy item key, and Compose lazy
    // lists do not accept duplicate keys.
    if (messages.isNotEmpty()) {
        section("messages", R.string.gsearch_section_messages)
        items(messages, key = { it.id }) { message ->
            val chatTitle = chats.firstOrNull { it.id == message.chatId }?.let { titleOf(it) }
                ?: stringResource(R.string.chat_fallback_title)
            // The chat title comes from the local roster. A message whose chat is not in that list
            // shows the fallback title instead.
            FoundMessageRow(
                message = message,
                chatTitle = chatTitle,
                onClick = remember(onOpenMessage, message) { { onOpenMessage(message.chatId, message.id) } },
                modifier = Modifier.testTag("gsearch.message.${message.id}"),
            )
        }
    }

    // The empty or failed notice appears only when all three lists are empty after filtering and
    // deduplication.
    if (people.isEmpty() && messages.isEmpty() && matched.isEmpty()) {
        emptyOrFailed(state, R.string.gsearch_nothing, onRetry)
    }
}

// This part of the class holds the content builders of the media section in the
// global search screen: the empty-search notice, the media grid, the show-more
// button and a key lookup helper. LoadingLine and MediaCellView are declared elsewhere.

// --- Media -----------------------------------------------------------------------
@Composable
internal fun LazyItemScope.EmptySearchNotice(state: GlobalSearchState) {
	// A blank query shows the media-empty text, while a query with no results shows the shared
	// nothing-found text.
	val text = stringResource(
		if (state.query.isBlank()) R.string.gsearch_media_empty else R.string.gsearch_nothing
	)
	Text(
		text = text,
		modifier = Modifier
			.fillMaxWidth()
			.padding(horizontal = 24.dp, vertical = 32.dp)
			.testTag("gsearch.empty"),
		color = Falcon.colors.chatsTextSecondary,
		textAlign = TextAlign.Center,
		style = FalconType.subheadline,
	)
}

@Composable
internal fun LazyItemScope.MediaGrid(
	items: List<SearchMediaCell>,
	onOpen: (SearchMediaCell) -> Unit,
) {
	// The column count depends on the screen width.
	val cols = SearchScopes.mediaColumns(LocalConfiguration.current.screenWidthDp)
	// The screen width in dp chooses the column count, and a 3dp gap is used both between rows and
	// between cells.
	Column(
		modifier = Modifier
			.fillMaxWidth()
			.padding(horizontal = 12.dp),
		verticalArrangement = Arrangement.spacedBy(3.dp),
	) {
		// chunked requires a positive size, so mediaColumns must return at least 1. For example, 7
		// cells with 3 columns give rows of 3, 3 and 1, and the last row gets 2 spacers.
		items.chunked(cols).forEach { row ->
			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.spacedBy(3.dp),
				verticalAlignment = Alignment.Top,
			) {
				// Each cell has weight 1f, so every cell in a row gets an equal share of the
				// width.
				row.forEach { m ->
					MediaCellView(
						cell = m,
						modifier = Modifier.weight(1f),
					) { onOpen(m) }
				}
				// хвостовые пустые ячейки, чтобы тайлы не растягивались на неполной строке
				repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
			}
		}
	}
}

@Composable
internal fun LazyItemScope.ShowMoreMediaButton(
	state: GlobalSearchState,
	onClick: () -> Unit,
) {
	Box(
		modifier = Modifier
			.fillMaxWidth()
			.padding(top = 8.dp),
		contentAlignment = Alignment.Center,
	) {
		// While more media is loading, a loading line replaces the button, so it cannot be tapped
		// again until loading ends.
		if (state.mediaMoreLoading) {
			LoadingLine()
		} else {
			// The clip comes before clickable, so the ripple is drawn inside the rounded 8dp shape
			// around the padded label.
			Text(
				text = stringResource(R.string.p4_show_more),
				modifier = Modifier
					.clip(RoundedCornerShape(8.dp))
					.clickable(onClick = onClick)
					.padding(horizontal = 16.dp, vertical = 10.dp)
					.testTag("gsearch.media.more"),
				color = Falcon.colors.chatsGoldText,
				style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
			)
		}
	}
}

// --- Хелперы ---------------------------------------------------------------------

internal fun Map<String, Chat>.chatForKey(key: String): Chat? =
	this[key]
