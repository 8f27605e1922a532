/*
 * Checks the pure group-settings rules with in-memory chats and members. These are: how a picked
 * auto-delete time compares with the current one, the order of the member list, and which chats
 * let admins add people or show their members.
 */
package org.lorvavex.app.ui.chats

import org.junit.Assert.assertEquals
import org.junit.Test
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatMember
import org.lorvavex.app.data.UserPresence

/** The rules group settings rest on: what picking an auto-delete time means, who is listed first. */
class GroupRulesTest {
    /**
     * Every id and presence field is set to `name`, so the expected order reads straight from user
     * ids.
     */
    private fun member(name: String, role: String = "member") =
        ChatMember(id = name, userId = name, role = role, user = UserPresence(name, name, name))

    /**
     * First argument is the picked time, second the current one. The same value gives `Same`, zero
     * gives `TurnOff`, and a new non-zero time over an unset one gives `Confirm`.
     */
    @Test fun pickingAnAutoDeleteTimeKeepsTurnsOffOrAsks() {
        assertEquals(AutoDeleteChoice.Same, autoDeleteChoice(86400, 86400))
        assertEquals(AutoDeleteChoice.TurnOff, autoDeleteChoice(0, 86400))
        assertEquals(AutoDeleteChoice.Confirm, autoDeleteChoice(604800, 0))
    }

    /**
     * Admins Amy and Zed come first. Then come alice and bob, so upper-case names do not sort
     * ahead of lower-case ones.
     */
    @Test fun adminsComeFirstThenNamesWhateverTheirCase() {
        val sorted = sortedMembers(listOf(member("bob"), member("Zed", "admin"), member("alice"), member("Amy", "admin")))
        assertEquals(listOf("Amy", "Zed", "alice", "bob"), sorted.map { it.userId })
    }

    /**
     * A channel is refused even for an admin. A channel with one member hides its list, while a
     * group with one member shows it.
     */
    @Test fun onlyGroupAdminsAddPeopleAndAOneMemberChannelHidesItsList() {
        val group = Chat("g", "group", members = listOf(member("a")))
        val channel = Chat("c", "channel", members = listOf(member("a", "admin")))
        assertEquals(true, canAddPeople(group, amAdmin = true))
        assertEquals(false, canAddPeople(group, amAdmin = false))
        assertEquals(false, canAddPeople(channel, amAdmin = true))
        assertEquals(false, showsMemberList(channel))
        assertEquals(true, showsMemberList(group))
    }
}
