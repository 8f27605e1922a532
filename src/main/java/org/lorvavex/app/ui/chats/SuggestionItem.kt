package org.lorvavex.app.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.lorvavex.app.data.Chat

/** One suggestion row. */
internal fun SuggestionItem(
  items: List<Chat>,
  myId: String,
  onOpenChat: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val c = items[index]
    // Rebuilt only when the callback or chat changes, so the row keeps a stable click lambda.
    SuggestionRow(c, myId, remember(onOpenChat, c) { { onOpenChat(c.id) } })
  }
