package org.lorvavex.app.ui.chats

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.Message

/** One message search hit (opens its chat). */
internal fun FoundMessageItem(
  items: List<Message>,
  state: ChatListState,
  myId: String,
  res: Resources?,
  onOpenChat: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val m = items[index]
    // A hit whose chat is missing from state.chats gets the fallback title rather than failing.
    val chat = state.chats.firstOrNull { chat -> chat.id == m.chatId }
    // res must be non-null whenever a matching chat is found.
    val chatTitle = chat?.let { rowTitle(it, myId, res!!) } ?: stringResource(R.string.chat_fallback_title)
    // Keyed on message and callback, so the click lambda survives recomposition.
    FoundMessageRow(m, chatTitle, remember(m, onOpenChat) { { onOpenChat(m.chatId) } })
  }
