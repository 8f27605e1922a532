package org.lorvavex.app.ui.chats

import android.content.res.Resources
import org.lorvavex.app.R
import org.lorvavex.app.data.Birthday
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatFolder
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.PublicChannelCard
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.data.User
import org.lorvavex.app.data.isArchived

/**
 * What the chat list shows, as [ChatListViewModel] holds it: the chats in list order, the folders
 * and the selected [folder] id (null = all chats), the search query and its hits, stories,
 * birthdays, drafts and who is typing where.
 */
data class ChatListState(
    val myId: String? = null,
    val me: User? = null,
    val connected: Boolean = true,
    val chats: List<Chat> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val hasLoaded: Boolean = false,
    val folders: List<ChatFolder> = emptyList(),
    val folder: String? = null,
    val query: String = "",
    val searching: Boolean = false,
    val messageHits: List<Message> = emptyList(),
    val channelHits: List<PublicChannelCard> = emptyList(),
    val stories: List<StoryGroup> = emptyList(),
    val birthdays: List<Birthday> = emptyList(),
    val drafts: Map<String, String> = emptyMap(),
    /** Chat id to the ids of the users typing there. */
    val typingUsers: Map<String, Set<String>> = emptyMap(),
    val titles: Map<String, String> = emptyMap(),
) {
    /** Chats I archived, in list order. */
    val archivedChats: List<Chat> get() = chats.filter { it.isArchived(myId.orEmpty()) }

    /** The main list: chats not archived, narrowed to the selected folder when there is one. */
    val visibleChats: List<Chat>
        get() = inFolder(folders.firstOrNull { it.id == folder })

    /** Unread messages across the archived chats. */
    val archivedUnread: Int get() = archivedChats.sumOf { it.unreadCount }

    /** My own story group, if I posted any. */
    val myStory: StoryGroup? get() = stories.firstOrNull { it.user.id == myId }

    val otherStories: List<StoryGroup> get() = stories.filter { it.user.id != myId }

    /** Unread messages in [folder] (null = every chat not archived). */
    fun unread(folder: ChatFolder?): Int = inFolder(folder).sumOf { it.unreadCount }

    /** "typing…" text for the row of [chatId], or null when nobody types there. */
    fun typingText(chatId: String, res: Resources): String? {
        val users = typingUsers[chatId].orEmpty()
        if (users.isEmpty()) return null
        val chat = chats.firstOrNull { it.id == chatId }
        if (chat == null || chat.type == "personal") return res.getString(R.string.chats_typing)
        val name = chat.members.firstOrNull { it.userId in users }?.user?.displayName
            ?: return res.getString(R.string.chats_typing)
        return res.getString(R.string.chats_typing_named, name)
    }

    private fun inFolder(folder: ChatFolder?): List<Chat> =
        chats.filter { !it.isArchived(myId.orEmpty()) && (folder == null || it.id in folder.chatIds) }
}
