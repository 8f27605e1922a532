package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.FalconApp
import org.lorvavex.app.R
import org.lorvavex.app.data.BotMainApp
import org.lorvavex.app.data.BotOpen
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.MiniAppLaunchRequest
import org.lorvavex.app.data.MiniAppRef
import org.lorvavex.app.data.avatarUrl
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.ListCard
import org.lorvavex.app.ui.common.TabContext

@Composable
private fun ChatListRow(
    chat: Chat,
    myId: String,
    state: ChatListState,
    model: ChatListViewModel,
    open: BotOpen?,
    tabContext: TabContext,
    onOpenChat: () -> Unit,
    onToggleSelection: (String) -> Unit,
) {
    // Read once during composition so the click handler below can pass it to openMainApp, which
    // runs outside composition.
    val context = LocalContext.current
    val resources = context.resources

    ChatSwipeActions(
        content = {
            ChatRow(
                chat = chat,
                myId = myId,
                previewTypingText = state.typingText(chat.id, resources),
                previewDraft = state.drafts[chat.id].orEmpty(),
                onClick = onOpenChat,
                onLongClick = { onToggleSelection(chat.id) },
                currentMenuContent = if (open == null) null else {
                    {
                        // No else branch, so adding a BotOpen subtype breaks compilation here and
                        // in the click handler until both handle it.
                        val label = when (open) {
                            is BotOpen.App -> open.app.name
                            BotOpen.MyBots -> stringResource(R.string.mybots_title)
                        }
                        ChatRowOpenCapsule(chat.id, label) {
                            when (open) {
                                is BotOpen.App -> openMainApp(context, open.app)
                                // Pushes onto the current tab's stack instead of launching a mini
                                // app.
                                BotOpen.MyBots -> tabContext.push("my-bots")
                            }
                        }
                    }
                }
            )
        },
        onTogglePin = { model.togglePin(chat.id) },
        onSetMute = { seconds -> model.setMute(chat.id, seconds) },
        onArchive = { model.toggleArchive(chat.id) },
    )
}

// Launches the bot's main mini app; silently does nothing when the app container is unavailable.
private fun openMainApp(context: Context, app: BotMainApp) {
    // Both a non-FalconApp application context and an exception while reading container end in
    // this early return.
    val container = runCatching { (context.applicationContext as? FalconApp)?.container }.getOrNull() ?: return
    container.miniApps.open(MiniAppLaunchRequest(
        parentScope = "list",
        sourcePeerId = app.id,
        app = MiniAppRef(
            peerId = app.id,
            shortName = app.shortName,
            name = app.name
        )
    ))
}

@Composable
fun SuggestionRow(chat: Chat, myId: String, onClick: () -> Unit) {
    val colors = Falcon.colors
    val resources = LocalContext.current.resources
    val name = rowTitle(chat, myId, resources)
    ListCard(
        onClick = onClick,
        PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        contentPadding = PaddingValues(start = 14.dp, end = 10.dp, top = 6.dp, bottom = 6.dp),
        modifier = Modifier.testTag("search.suggestion.${chat.id}")
    ) {
        // weight(1f) lets avatar and name take the card's remaining width, so a long name is
        // ellipsized on one line.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Chats of type "favorites" use the inbox avatar.
            Avatar(
                id = rowAvatarId(chat, myId),
                name = name,
                photoSm = chat.avatarUrl(myId),
                size = 30.dp,
                inbox = chat.type == "favorites"
            )
            Text(
                text = name,
                style = FalconType.body,
                color = colors.chatsText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
@ReadOnlyComposable
private fun systemRed(): Color =
    Color(if (Falcon.colors.isDark) 0xFFFF453A else 0xFFFF3B30)
