/*
 * Checks the pure chat-list rules with in-memory `Chat` values and no UI or server. `chat` builds
 * each fixture with two members, "me" and "peer", and one message whose time is the chat's last
 * activity. `sortedChats` and `ChatListState` are then checked for order, archive and folder
 * filtering, and unread totals, all from the point of view of the user id passed in.
 */
package org.lorvavex.app.ui.chats

import org.junit.Assert.assertEquals
import org.junit.Test
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatFolder
import org.lorvavex.app.data.ChatMember
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.UserPresence

/** The rules the chat list rests on: list order, archive and folder filters, unread sums. */
class ChatListRulesTest {
    /**
     * Only the member whose user id equals `pinnedBy` or `archivedBy` gets the flag. So the same
     * chat can be pinned for "peer" but not for "me". The single message's `createdAt` is the only
     * activity time the sort can use.
     */
    private fun chat(id: String, last: String, pinnedBy: String? = null, archivedBy: String? = null, unread: Int = 0) = Chat(
        id = id, type = "group", name = id, createdAt = "2026-01-01T00:00:00Z", unreadCount = unread,
        members = listOf("me", "peer").map { u ->
            ChatMember("$id-$u", u, isPinned = u == pinnedBy, isArchived = u == archivedBy, user = UserPresence(u, u, u))
        },
        messages = listOf(Message("$id-m", id, "peer", content = "hi", createdAt = last)),
    )

    /**
     * Expected order: my pins first, newest activity first among them (pinned2 on 03-15 before old
     * on 02-01). Then the rest by activity: newest (04-01) before newer (03-01).
     */
    @Test fun myPinnedChatsComeFirstThenNewestActivity() {
        val old = chat("old", "2026-02-01T10:00:00Z", pinnedBy = "me")
        val newer = chat("newer", "2026-03-01T10:00:00Z")
        val newest = chat("newest", "2026-04-01T10:00:00Z", pinnedBy = "peer")
        val pinnedToo = chat("pinned2", "2026-03-15T10:00:00Z", pinnedBy = "me")
        // Another member's pin does not count for me.
        assertEquals(listOf("pinned2", "old", "newest", "newer"), sortedChats(listOf(old, newer, newest, pinnedToo), "me").map { it.id })
    }

    /**
     * The archived chat drops out of `visibleChats` even when a folder lists it, so "Work" shows
     * only "b".
     */
    @Test fun archivedChatsLeaveTheListAndFoldersNarrowIt() {
        val a = chat("a", "2026-02-01T10:00:00Z", unread = 2)
        val b = chat("b", "2026-02-02T10:00:00Z", unread = 3)
        val gone = chat("gone", "2026-02-03T10:00:00Z", archivedBy = "me", unread = 5)
        val work = ChatFolder("f", "Work", "work", listOf("b", "gone"))
        val all = ChatListState(myId = "me", chats = listOf(a, b, gone), folders = listOf(work))
        assertEquals(listOf("a", "b"), all.visibleChats.map { it.id })
        assertEquals(listOf("gone"), all.archivedChats.map { it.id })
        // `unread(null)` sums only visible chats: 2 + 3 = 5, leaving out the 5 on the archived
        // chat. `archivedUnread` counts that archived 5 on its own.
        assertEquals(5, all.unread(null))
        assertEquals(5, all.archivedUnread)
        val inWork = all.copy(folder = "f")
        assertEquals(listOf("b"), inWork.visibleChats.map { it.id })
        // With the folder applied, only "b" counts, so the sum is 3.
        assertEquals(3, inWork.unread(work))
    }
}
