package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatFolder
import org.lorvavex.app.data.P4Rules
import org.lorvavex.app.data.isArchived
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.LocalTabContext
import org.lorvavex.app.ui.common.SwipeAction
import org.lorvavex.app.ui.common.SwipeRevealRow

/**
 * One chat entry: swipe actions for delete and archive toggle wrap the row content, and its
 * context menu sits in the same box.
 */
@Composable
private fun ChatListRow(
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
  // is passed to P4Rules.
  val archived = chat.isArchived(myId)
  // Collected as state, so a change to manage or miniapps recomposes the row and recomputes open.
  val manage by BotsSupport.manage.collectAsState()
  val miniapps by BotsSupport.miniapps.collectAsState()
  // A non-empty query means the list is being searched.
  val searching = state.query.isNotEmpty()
  val bot = LocalTabContext.current
  val open =
    P4Rules.chatRowOpen(
      chat,
      myId,
      archived,
      false,
      searching,
      BotsSupport.nest,
      manage,
      miniapps,
    )
  // ChatContextMenu comes after SwipeRevealRow in this box, so it is drawn over the row and
  // aligned to its top-left corner.
  Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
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
      verticalPadding = chatRowPadding,
      shape = RoundedCornerShape(22.dp),
    ) {
      chatRowContent(chat, myId, state, resources, onOpen, onMenu, open, context, bot)
    }
    // Dismissing the menu reports null through onMenu. Each remembered lambda is rebuilt only when
    // model or chat changes.
    ChatContextMenu(
      menuOpen,
      remember(onMenu) { { onMenu(null) } },
      chat,
      myId,
      state.folders,
      remember(model, chat) { { primaryAction(model, chat) } },
      remember(model, chat) { { index: Int -> folderChosen(model, chat, index) } },
      onToggleFolder,
      remember(model, chat) { { secondaryAction(model, chat) } },
      onDelete,
    )
  }
}
