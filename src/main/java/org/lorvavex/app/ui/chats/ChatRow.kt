/*
 * Draws one row of the chat list. `chatRowContent` takes a chat and the `ChatListState`, looks up
 * that chat's typing text and draft, and passes them to `ChatRow`. `ChatRow` builds the title with
 * `rowTitle` and makes the whole row respond to taps and long presses. `ChatRowContent` fills the
 * row with the avatar, title, mute icon, time, preview line and an unread badge or pin. An
 * optional trailing composable, the bot-app capsule from `ChatRowOpenCapsule`, sits after the
 * content.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.BotOpen
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.avatarUrl
import org.lorvavex.app.data.isMuted
import org.lorvavex.app.data.isPinned
import org.lorvavex.app.data.peer
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.CountBadge
import org.lorvavex.app.ui.common.CountBadgeStyle
import org.lorvavex.app.ui.common.TabContext

/** Vertical room around each swiped chat row. */
internal val chatRowPadding = PaddingValues(vertical = 2.dp)

/**
 * One chat of the list. A tap calls [onClick], a long press [onLongClick]; [currentMenuContent],
 * when given, is drawn at the row's end (the capsule that opens a bot's app).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatRow(
    chat: Chat,
    myId: String,
    previewTypingText: String?,
    previewDraft: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    currentMenuContent: (@Composable () -> Unit)? = null,
) {
    // The title is computed once here and passed down, so the avatar's name and the title text
    // match.
    val title = rowTitle(chat, myId, LocalContext.current.resources)
    // `combinedClickable` comes before `padding`, so taps and long presses on the padding also
    // reach the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Falcon.colors.chatsBackground)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("chats.row.${chat.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatRowContent(chat, myId, previewTypingText, previewDraft, title)
        // With no trailing content, the row ends at the preview column, which then takes all the
        // spare width.
        currentMenuContent?.let {
            Spacer(Modifier.width(8.dp))
            it()
        }
    }
}

/**
 * Avatar, [title], time of the last message, and below them the typing text, the draft or the
 * last message's preview, with the unread count (or a pin) at the end.
 */
@Composable
fun RowScope.ChatRowContent(chat: Chat, myId: String, typingText: String?, draft: String, title: String) {
    val colors = Falcon.colors
    val res = LocalContext.current.resources
    val peer = chat.peer(myId)
    // The last entry of `chat.messages` feeds both the time and the preview.
    val last = chat.messages.lastOrNull()
    // Whether presence shows depends only on `chat.peer` returning someone; the online mark also
    // needs `isOnline` to be true.
    Avatar(
        id = rowAvatarId(chat, myId),
        name = title,
        path = chat.avatarUrl(myId),
        size = 54.dp,
        isOnline = peer?.isOnline == true,
        showsPresence = peer != null,
        isFavorites = chat.type == "favorites",
    )
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // `fill = false` lets the title take only its own width, so the mute icon sits right
            // after it and the spacer pushes the time to the end; a long title still ellipsizes.
            Text(
                title,
                style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                color = colors.chatsText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (chat.isMuted(myId)) {
                Icon(
                    Icons.Outlined.NotificationsOff,
                    contentDescription = stringResource(R.string.chats_muted),
                    tint = colors.chatsTextSecondary,
                    modifier = Modifier.padding(start = 4.dp).size(14.dp),
                )
            }
            Spacer(Modifier.weight(1f))
            // Falls back to the chat's creation time when the chat has no messages.
            Text(
                chatRowStamp(res, last?.createdAt ?: chat.createdAt),
                style = FalconType.footnote,
                color = colors.chatsTextSecondary,
                maxLines = 1,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Preview order is typing text, then a non-blank draft, then the last message, then
            // nothing. Example: with nobody typing and the draft hi, the draft text shows in gold;
            // a blank draft falls through to the last message in grey.
            val (text, accent) = when {
                typingText != null -> typingText to true
                draft.isNotBlank() -> stringResource(R.string.chats_draft, draft) to true
                last != null -> preview(last, res) to false
                else -> "" to false
            }
            Text(
                text,
                style = FalconType.subheadline,
                color = if (accent) colors.chatsGold else colors.chatsTextSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // A positive unread count wins over the pin, so a pinned chat with unread messages
            // shows only the badge.
            if (chat.unreadCount > 0) {
                CountBadge(count = chat.unreadCount, style = CountBadgeStyle.Unread)
            } else if (chat.isPinned(myId)) {
                Icon(
                    Icons.Filled.PushPin,
                    contentDescription = stringResource(R.string.chats_pinned),
                    tint = colors.chatsTextSecondary,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
    }
}

/** The small pill at a row's end that opens a bot's app (or My bots) without opening the chat. */
@Composable
fun ChatRowOpenCapsule(chatId: String, label: String, onClick: () -> Unit) {
    // The capsule has its own click handler, so a tap on it runs `onClick` and does not open the
    // chat.
    Text(
        label,
        style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
        color = Falcon.colors.chatsGoldText,
        maxLines = 1,
        modifier = Modifier
            .clip(CircleShape)
            .background(Falcon.colors.chatsElevated)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("chats.open.$chatId"),
    )
}

/** The list's [ChatRow] for [chat]: typing text and draft from [state], long press opens its menu. */
@Composable
internal fun chatRowContent(
    chat: Chat,
    myId: String,
    state: ChatListState,
    resources: Resources,
    onOpen: () -> Unit,
    onMenu: (String?) -> Unit,
    open: BotOpen?,
    context: Context,
    bot: TabContext,
) {
    // Typing text and draft are looked up by chat id each time the row recomposes; a chat with no
    // draft gets an empty string, which the row treats as no draft.
    ChatRow(
        chat = chat,
        myId = myId,
        previewTypingText = state.typingText(chat.id, resources),
        previewDraft = state.drafts[chat.id].orEmpty(),
        onClick = onOpen,
        onLongClick = { onMenu(chat.id) },
        currentMenuContent = open?.let { target ->
            {
                // This lambda exists only when `open` is non-null; its label and its action both
                // follow the `BotOpen` kind.
                val label = when (target) {
                    is BotOpen.App -> target.app.name
                    BotOpen.MyBots -> stringResource(R.string.mybots_title)
                }
                ChatRowOpenCapsule(chat.id, label) {
                    // An App target opens that bot's app through `openMainApp`; MyBots pushes the
                    // my-bots route onto the tab.
                    when (target) {
                        is BotOpen.App -> openMainApp(context, target.app)
                        BotOpen.MyBots -> bot.push("my-bots")
                    }
                }
            }
        },
    )
}
