package org.lorvavex.app.ui.chats

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** One "call in progress" card; tapping opens the chat. */
internal fun GroupCallItem(
  items: List<OngoingGroupCall>,
  myId: String,
  res: Resources?,
  onOpenChat: (String) -> Unit,
  onJoinCall: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val c = items[index]
    GroupCallCard(
      chatId = c.chat.id,
      title = rowTitle(c.chat, myId, res!!),
      avatar = c.chat.avatar,
      participants = c.people,
      onOpen = remember(onOpenChat, c) { { onOpenChat(c.chat.id) } },
      onJoin = remember(onJoinCall, c) { { onJoinCall(c.chat.id) } },
    )
  }
