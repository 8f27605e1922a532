package org.lorvavex.app.ui.chats

/** Routes of the chats screens. */
internal object ChatsRoutes {
	/** A folder's chat list. */
	const val FOLDERS: String = "folders"

	/** The Archive surface. */
	const val ARCHIVE: String = "archive"

	/** Preview route of the channel with [chatId]. */
	fun channelPreview(chatId: String): String = "channel-preview/$chatId"
}
