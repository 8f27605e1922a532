/*
 * Drives the chat list end to end: Robolectric starts the app with `Shell.launch()` against a
 * running test server, on a 400×900 dp screen. `start` signs "me" in first and stores `token` and
 * `myId`, which `peer` and `mine` need. Each test sets up server data through `Shell.api` or
 * `TestServer`, then works the UI by test tags, texts and semantics actions. It then checks the
 * result either on screen or in my member entry read back from the server.
 */
package org.lorvavex.app.ui.chats

import android.Manifest
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.R
import org.lorvavex.app.Shell
import org.lorvavex.app.testing.TestServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The chat list jobs, from MainActivity against the server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class ChatListTest {
    /**
     * The empty rule starts no activity itself. Each test opens one with `Shell.launch()` and
     * closes it at the end of its `use` block.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * `name` is what the chat row shows for a personal chat with this user. `token` lets the test
     * post as them.
     */
    private class Peer(val name: String, val token: String, val chatId: String)

    /**
     * Set in `start` before every test; `peer`, `mine` and the group tests read these.
     */
    private lateinit var token: String
    private lateinit var myId: String

    /**
     * Resolves the same string resources the UI uses, so text matchers follow the app's wording.
     */
    private fun text(id: Int, vararg args: Any) = Shell.app.getString(id, *args)

    /**
     * The server must be pointed at before signing in, because `signIn` talks to it. Notifications
     * permission is granted up front, so the app runs as if the user had allowed it.
     */
    @Before fun start() {
        Shell.pointAtServer()
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Shell.signIn(Shell.name("me")).let { token = it.first; myId = it.second }
    }

    /** A new user who opens a personal chat with me and writes [line] there. */
    private fun peer(line: String): Peer {
        val name = Shell.name("peer")
        val (t, _) = TestServer.register(name)
        // `!!` turns a reply without an `id` into a test failure at once.
        val chatId = Shell.api(t, "POST", "/chats/personal", """{"userId":"$myId"}""")["id"]!!.jsonPrimitive.content
        // The first line gives the row a last-message preview that tests can wait for.
        say(t, chatId, line)
        return Peer(name, t, chatId)
    }

    private fun say(from: String, chatId: String, line: String) {
        // `line` goes into the JSON body unescaped, so callers pass plain words with no quotes or
        // backslashes.
        Shell.api(from, "POST", "/chats/$chatId/messages", """{"text":"$line"}""")
    }

    /** My member entry of [chatId] on the server. */
    private fun mine(chatId: String): JsonObject =
        Shell.api(token, "GET", "/chats/$chatId")["members"]!!.jsonArray.map { it.jsonObject }
            .first { it["userId"]!!.jsonPrimitive.content == myId }

    /**
     * Waits up to 30 s for any node with this text and fails the test on timeout.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 30_000)


    /**
     * Returns once no node carries the tag, failing after 10 s.
     */
    private fun gone(tag: String) = compose.waitUntilDoesNotExist(hasTestTag(tag), 10_000)

    /**
     * The long click is sent as a semantics action rather than a gesture. The items are then
     * tapped in order, so a submenu choice can follow its parent entry.
     */
    private fun menu(chatId: String, vararg items: Int) {
        compose.onNodeWithTag("chats.row.$chatId").performSemanticsAction(SemanticsActions.OnLongClick)
        items.forEach(::tap)
    }

    /**
     * The menu appears only after a recomposition, so the item is awaited before clicking.
     */
    private fun tap(item: Int) {
        waitFor(text(item))
        compose.onNodeWithText(text(item)).performClick()
    }

    /**
     * Smaller `top` means higher on screen, which is how the order tests compare rows.
     */
    private fun top(chatId: String) = compose.onNodeWithTag("chats.row.$chatId").fetchSemanticsNode().boundsInRoot.top

    @Test fun browseShowsLastMessagesAndCountsNewOnes() {
        val p = peer("hello from afar")
        Shell.launch().use {
            waitFor(p.name)
            waitFor("hello from afar")
            Shell.online()
            // The reload on reconnecting would set the count the server had before the new line.
            Shell.settle()
            // The second line is sent only after the app has settled, so the count the app shows
            // must come from the live update.
            say(p.token, p.chatId, "second line")
            waitFor("second line")
            // "2" is the unread count after the peer's two lines.
            waitFor("2")
        }
    }

    @Test fun aFolderTabNarrowsTheListAndTheMenuAddsToIt() {
        val a = peer("in a")
        val b = peer("in b")
        // The folder is written straight into the local folder store before launch, holding only
        // b's chat.
        runBlocking { Shell.app.container.folders.add("Work", "work", listOf(b.chatId)) }
        Shell.launch().use {
            waitFor(a.name)
            // "Work" can match more than one node, so the first match is the one clicked.
            compose.onAllNodesWithText("Work").onFirst().performClick()
            gone("chats.row.${a.chatId}")
            waitFor(b.name)
            compose.onAllNodesWithText(text(R.string.chats_filter_all)).onFirst().performClick()
            waitFor(a.name)
            menu(a.chatId, R.string.chat_menu_folders)
            // Restricting the match to a popup picks the menu entry, not the folder tab with the
            // same name.
            compose.onNode(hasText("Work") and hasAnyAncestor(isPopup())).performClick()
            // `single()` also asserts that the store still has exactly one folder.
            compose.waitUntil(10_000) {
                runBlocking { Shell.app.container.folders.folders.first() }.single().chatIds.contains(a.chatId)
            }
        }
    }

    @Test fun archivingMovesTheChatIntoTheArchiveAndBack() {
        val p = peer("to be archived")
        Shell.launch().use {
            waitFor(p.name)
            menu(p.chatId, R.string.chat_menu_archive)
            gone("chats.row.${p.chatId}")
            // Checked right after the row leaves, so the archive must already be on the server by
            // then.
            assertTrue(mine(p.chatId)["isArchived"]!!.jsonPrimitive.boolean)
            compose.onNodeWithTag("chats.archive").performClick()
            // The unarchive swipe label only appears on rows in the archive view, so seeing it
            // shows that view is open.
            waitFor(text(R.string.chat_swipe_unarchive))
            compose.onNodeWithText(p.name).performSemanticsAction(SemanticsActions.OnLongClick)
            tap(R.string.chat_menu_unarchive)
            compose.waitUntil(10_000) { !mine(p.chatId)["isArchived"]!!.jsonPrimitive.boolean }
            compose.waitUntilAtLeastOneExists(hasTestTag("chats.row.${p.chatId}"), 10_000)
        }
    }

    @Test fun aPinnedChatMovesAboveNewerOnes() {
        val old = peer("older")
        val new = peer("newer")
        Shell.launch().use {
            waitFor(old.name)
            waitFor(new.name)
            // Before pinning, the newer chat sits higher because the list orders by latest
            // activity.
            assertTrue(top(new.chatId) < top(old.chatId))
            menu(old.chatId, R.string.chat_menu_pin)
            compose.waitUntil(10_000) { top(old.chatId) < top(new.chatId) }
            assertTrue(mine(old.chatId)["isPinned"]!!.jsonPrimitive.boolean)
        }
    }

    @Test fun muteForAnHourThenUnmute() {
        val p = peer("noisy")
        Shell.launch().use {
            waitFor(p.name)
            // Mute opens a second menu; the one-hour choice is tapped from it.
            menu(p.chatId, R.string.chat_menu_mute, R.string.mute_1h)
            compose.waitUntil(10_000) { mine(p.chatId)["isMuted"]!!.jsonPrimitive.boolean }
            // A timed mute must also set `mutedUntil` on the server.
            assertTrue(mine(p.chatId)["mutedUntil"]!!.jsonPrimitive.content.isNotEmpty())
            menu(p.chatId, R.string.chat_menu_unmute)
            compose.waitUntil(10_000) { !mine(p.chatId)["isMuted"]!!.jsonPrimitive.boolean }
        }
    }

    @Test fun deleteAsksFirstThenLeavesTheChat() {
        val p = peer("bye")
        Shell.launch().use {
            waitFor(p.name)
            menu(p.chatId, R.string.chat_menu_delete)
            waitFor(text(R.string.chat_delete_title))
            // The dialog's confirm button shares its text with the swipe action. Limiting the
            // match to the dialog avoids clicking the row's label.
            compose.onNode(hasText(text(R.string.chat_swipe_delete)) and hasAnyAncestor(isDialog())).performClick()
            gone("chats.row.${p.chatId}")
        }
    }

    @Test fun swipingARowRevealsArchive() {
        val p = peer("swipe me")
        Shell.launch().use {
            waitFor(p.name)
            // Part way: past half the actions' width, short of the full swipe that deletes at once.
            compose.onNodeWithTag("chats.row.${p.chatId}").performTouchInput { swipeLeft(right - 1f, right - width * 0.4f) }
            compose.onNodeWithText(text(R.string.chat_swipe_archive)).performClick()
            gone("chats.row.${p.chatId}")
            compose.waitUntil(10_000) { mine(p.chatId)["isArchived"]!!.jsonPrimitive.boolean }
        }
    }

    @Test fun aFullSwipeOnARevealedRowAsksToDelete() {
        val p = peer("swipe on")
        Shell.launch().use {
            waitFor(p.name)
            val row = compose.onNodeWithTag("chats.row.${p.chatId}")
            row.performTouchInput { swipeLeft(right - 1f, right - width * 0.4f) }
            waitFor(text(R.string.chat_swipe_archive))
            // From the revealed row on, past the full-swipe mark, then let go: its first action, delete, asks.
            row.performTouchInput {
                // Ten steps move the pointer from the centre to the left edge, about half the row
                // width past the revealed position.
                down(center)
                repeat(10) { moveBy(Offset(-(centerX - left) / 10f, 0f)) }
            }
            // Letting the moves be processed before lifting means the release sees the full drag
            // distance.
            compose.waitForIdle()
            // The delete confirmation appears only on release, so nothing is checked until `up()`.
            row.performTouchInput { up() }
            waitFor(text(R.string.chat_delete_title))
        }
    }

    @Test fun searchNarrowsToMatchesAndAnEmptyQueryShowsAll() {
        val a = peer("apples")
        val b = peer("bananas")
        Shell.launch().use {
            waitFor(a.name)
            // Only the bananas peer's chat holds "banan", so a's row must leave.
            compose.onNodeWithTag("chats.search").performTextInput("banan")
            gone("chats.row.${a.chatId}")
            waitFor(b.name)
            // Clearing the query must bring back every row, a's included.
            compose.onNodeWithTag("chats.search").performTextClearance()
            waitFor(a.name)
        }
    }

    @Test fun anOngoingGroupCallShowsAJoinCard() {
        // The host creates the group with me as a member, so the chat is already in my list at
        // launch.
        val (ownerToken, _) = TestServer.register(Shell.name("host"))
        val title = Shell.name("Band")
        val chatId = Shell.api(ownerToken, "POST", "/chats/group", """{"name":"$title","memberIds":["$myId"]}""")["id"]!!.jsonPrimitive.content
        Shell.launch().use {
            waitFor(title)
            Shell.online()
            // The host connects as its own user over the websocket transport only, authenticated
            // by token.
            val host = IO.socket(TestServer.url, IO.Options.builder().setTransports(arrayOf("websocket"))
                .setAuth(mapOf("token" to ownerToken)).build())
            // The join is sent only once the connection is up; emitting earlier could be lost.
            host.on(Socket.EVENT_CONNECT) { host.emit("group_call_join", JSONObject(mapOf("chatId" to chatId))) }
            host.connect()
            try {
                compose.waitUntilAtLeastOneExists(hasTestTag("chats.groupcall.$chatId"), 30_000)
                waitFor(text(R.string.groupcall_bar_join))
            } finally {
                host.disconnect()
            }
        }
    }

    @Test fun aChatTheServerDeletesLeavesTheList() {
        val (ownerToken, _) = TestServer.register(Shell.name("owner"))
        val title = Shell.name("Gone")
        val chatId = Shell.api(ownerToken, "POST", "/chats/group", """{"name":"$title","memberIds":["$myId"]}""")["id"]!!.jsonPrimitive.content
        Shell.launch().use {
            waitFor(title)
            Shell.online()
            // The list was already loaded, so the row can only leave through an update the running
            // app receives.
            Shell.api(ownerToken, "DELETE", "/chats/$chatId")
            gone("chats.row.$chatId")
        }
    }
}
