package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.ChatFolder
import org.lorvavex.app.data.ChatFolders

/** Adds/removes one chat from a folder; failures are ignored. */
internal suspend fun toggleChatInFolder(folders: ChatFolders?, f: ChatFolder, chatId: String) {
  // A null folders store makes this a no-op.
  runCatching { folders?.toggleChat(f.id, chatId) }
}
