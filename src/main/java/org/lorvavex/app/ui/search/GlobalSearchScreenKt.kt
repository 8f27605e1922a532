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
import org.lorvavex.app.ui.chats.rowTitle
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.contacts.ChatOpener
import org.lorvavex.app.ui.settings.shareText

// Fills the result list for the search scope currently selected.
private fun LazyListScope.lazyColumnContent(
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
    when (state.scope) {
        SearchScope.Chats -> chatsScope(
            state,
            chatListState.chats,
            myId,
            { chat -> rowTitle(chat, myId, resources) },
            onOpenChat,
            { user -> opener.open(user.id) },
            { chatId, messageId ->
                ChatJump.request(chatId, messageId)
                // The jump target is registered before the chat opens, so the chat already has it
                // when it appears. The Media branch uses the same order.
                onOpenChat(chatId)
            },
            model::loadMore,
            BotOpenRule(BotsSupport.nest, botsEnabled, appsEnabled),
            { open ->
                when (open) {
                    is BotOpen.App ->
                        container.miniApps.open(
                            MiniAppLaunchRequest(
                                "list", open.app.id,
                                ref = MiniAppRef(open.app.id, open.app.shortName, open.app.name)))

                    // My Bots leaves search through the caller's callback; apps open in place
                    // through container.miniApps.
                    BotOpen.MyBots -> onOpenMyBots()
                }
            },
        )

        SearchScope.Channels -> channelsScope(
            state,
            chatListState.chats,
            myId,
            channelsEnabled,
            { chat -> rowTitle(chat, myId, resources) },
            onOpenChat,
            onOpenChannel,
            model::loadMore,
        )

        // A card whose bot id is blank opens nothing; onOpenBot is called only for a non-blank id.
        SearchScope.Apps -> appsScope(
            state,
            model::search,
            model::loadMore,
            model::install,
            { card ->
                container.miniApps.open(
                    MiniAppLaunchRequest(
                        "list",
                        card.id,
                        ref = card.ref(),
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
                        // A card with a blank link gets a link built from the bot username and
                        // short name, so sharing always has text to send.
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

        SearchScope.Media -> mediaScope(
            state,
            chatListState.chats,
            myId,
            { cell ->
                ChatJump.request(cell.chatId, cell.messageId)
                onOpenChat(cell.chatId)
            },
            model::search,
            model::loadMore,
        )
    }
}

private fun removeUsedCard(
    model: GlobalSearchViewModel,
    card: MiniAppCard,
    message: String,
    onStateChanged: (MiniAppCard?) -> Unit,
) {
    // The pending card is cleared before removal starts, so the dialog closes even if removal
    // never calls back. The notice appears only when model.removeUsed invokes its callback.
    onStateChanged(null)
    model.removeUsed(card) {
        Notices.show(message)
    }
}

@Composable
private fun SearchBar(
    value: String,
    onValueChange: (String) -> Unit,
    focus: FocusRequester,
    onClose: () -> Unit,
) {
    val colors = Falcon.colors
    val closeDescription = stringResource(R.string.gsearch_close)
    // Caps the system font scale at 1.35 for the search bar alone, so large accessibility sizes
    // don't overflow the bar.
    CapFontScale(1.35f) {
        searchBarContent(colors, focus, closeDescription, onClose, value, onValueChange)
    }
}
