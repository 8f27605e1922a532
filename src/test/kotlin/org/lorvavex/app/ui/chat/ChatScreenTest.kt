/*
 * Drives MainActivity under Robolectric against the test server, one conversation job per test.
 * Each test signs in through Shell, builds a chat over the HTTP API, launches the activity with a
 * chatId extra as a notification tap would, then acts on Compose nodes found by test tag or string
 * resource. It polls the server's view until the effect lands there. openChat, openGroup or a
 * test's own setup fill the shared token, chatId, peerToken and peerId fields, so they must run
 * before send, menu, serverMessages or message read them. Some tests open their own socket.io
 * client as the peer to emit typing, read or call events.
 */
package org.lorvavex.app.ui.chat

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.MainActivity
import org.lorvavex.app.R
import org.lorvavex.app.Shell
import org.lorvavex.app.data.Dates
import org.lorvavex.app.data.OutgoingUploads
import org.lorvavex.app.data.PendingUpload
import org.lorvavex.app.testing.TestServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The conversation jobs, from MainActivity opening a chat against the server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatScreenTest {
    /**
     * An empty rule sets no content itself; it finds the hierarchy of whichever activity
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The signed-in user's token, set by openChat, openGroup or the test itself; it is the default
     * caller for get, serverMessages and message.
     */
    private lateinit var token: String
    private lateinit var chatId: String
    private lateinit var peerToken: String
    private lateinit var peerId: String
    /**
     * Nullable so stop can close it, or skip it, when a test failed before launching.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Runs before every test: Shell is pointed at the server first, and notifications are allowed
     * so posting them needs no runtime prompt.
     */
    @Before fun start() {
        Shell.pointAtServer()
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The upload queue is one per process, bound to its app; this test's app gets its own, as a new process would.
        OutgoingUploads::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Signs in, opens a personal chat with a new peer who first wrote [lines], as a notification tap
     * does, once [before] ran, and waits for [ready] and the socket.
     */
    private fun openChat(vararg lines: String, before: () -> Unit = {}, ready: SemanticsMatcher = hasTestTag("composer.input")) {
        // register returns the token first and the user id second.
        TestServer.register(Shell.name("peer")).let { peerToken = it.first; peerId = it.second }
        token = Shell.signIn(Shell.name("me")).first
        // Creates the personal chat as me and keeps its id from the JSON reply.
        chatId = Shell.api(token, "POST", "/chats/personal", """{"userId":"$peerId"}""")["id"]!!.jsonPrimitive.content
        // The peer posts [lines] before launch, so they are in the history the chat loads on
        // opening.
        lines.forEach { Shell.api(peerToken, "POST", "/chats/$chatId/messages", """{"text":"$it"}""") }
        // Runs after the chat exists but before launch, so blocks, extra messages or read marks
        // are part of the first load.
        before()
        scenario = Shell.launch(Intent(Shell.app, MainActivity::class.java).putExtra("chatId", chatId))
        // Thirty seconds covers the cold start; a test that opens on another screen passes its own
        // [ready] matcher.
        compose.waitUntilAtLeastOneExists(ready, 30_000)
        // Brought online only once the screen is up; the feed checks after this wait on the
        // connected chat.
        Shell.online()
        // Each of the peer's lines must reach the feed before the test body starts.
        lines.forEach { compose.waitUntilAtLeastOneExists(inFeed(it), 10_000) }
    }

    /**
     * The activity closes before Shell stops.
     */
    @After fun stop() {
        scenario?.close()
        Shell.stop()
    }

    /**
     * Matches text only inside the feed, so the same words in the composer, a menu or a banner do
     * not count.
     */
    private fun inFeed(text: String) = hasText(text, substring = true) and hasAnyAncestor(hasTestTag("chat.feed"))

    /** Sends [text] from the composer and waits until the server has it and the bubble is no longer pending. */
    private fun send(text: String) {
        // The text is typed and sent.
        compose.onNodeWithTag("composer.input").performTextInput(text)
        compose.onNodeWithTag("composer.send").performClick()
        // The message must reach the server first.
        compose.waitUntil(10_000) { serverMessages().any { it["content"]?.jsonPrimitive?.content == text } }
        // The sending indicator is then awaited gone, so callers act on a confirmed bubble.
        compose.waitUntilDoesNotExist(hasContentDescription(string(R.string.chat_sending)), 10_000)
    }

    /**
     * onFirst picks one node when the text matches several in the feed.
     */
    private fun longPress(text: String) = compose.onAllNodes(inFeed(text)).onFirst().performTouchInput { longClick() }

    /** Long-presses the bubble with [text] and picks [item] from its menu. */
    private fun menu(text: String, item: MessageMenuItem) {
        longPress(text)
        // The menu item is awaited by its tag.
        compose.waitUntilAtLeastOneExists(hasTestTag(item.tag()), 10_000)
        // It is scrolled into view before the click, so items low in a long menu can still be
        // tapped.
        compose.onNodeWithTag(item.tag()).performScrollTo().performClick()
    }

    private fun get(path: String, as_: String = token): JsonElement = Shell.call(as_, "GET", path)

    /**
     * Reads my view of a chat's messages, asking for at most 50, which covers every chat these
     * tests build.
     */
    private fun serverMessages(chat: String = chatId, as_: String = token): List<JsonObject> =
        get("/chats/$chat/messages?limit=50", as_).jsonArray.map { it.jsonObject }

    /**
     * first throws NoSuchElementException when no message has exactly [text], so calling it also
     * asserts presence.
     */
    private fun message(text: String, as_: String = token) = serverMessages(as_ = as_).first { it["content"]?.jsonPrimitive?.content == text }

    /**
     * Formats resources with the app context, so expectations follow the active locale, as the
     * Russian test needs.
     */
    private fun string(id: Int, vararg args: Any) = Shell.app.getString(id, *args)

    /** Taps [opener], then [item] in what it opens. */
    private fun pick(opener: String, item: String) {
        // Opens [opener].
        compose.onNodeWithTag(opener).performClick()
        // Waits for [item] to appear in what opened.
        compose.waitUntilAtLeastOneExists(hasTestTag(item), 10_000)
        // Taps [item].
        compose.onNodeWithTag(item).performClick()
    }

    private fun chatMenu(item: String) = pick("chat.menu", item)

    @Test fun sendTextShowsItAndReachesTheServer() {
        // No peer lines, so the feed starts empty.
        openChat()
        send("hello there")
        // Any node, feed or not, showing the sent text passes.
        compose.waitUntilAtLeastOneExists(hasText("hello there", substring = true), 10_000)
    }

    @Test fun replyCarriesTheRepliedMessage() {
        openChat()
        send("first")
        menu("first", MessageMenuItem.Reply)
        // The reply context bar must show above the composer before the second line is sent, or it
        // would go out without a reply.
        compose.waitUntilAtLeastOneExists(hasTestTag("composer.context"))
        send("second")
        val first = serverMessages().first { it["content"]!!.jsonPrimitive.content == "first" }
        val second = serverMessages().first { it["content"]!!.jsonPrimitive.content == "second" }
        // Compares the JSON elements directly: the second message's replyToId must equal the
        // first's id.
        assertEquals(first["id"], second["replyToId"])
    }

    @Test fun aBubbleSwipedLeftPastItsTriggerRepliesToIt() {
        openChat("first")
        // 70dp in small moves: past the left trigger once damped, yet short of its full 52dp offset.
        compose.onAllNodes(inFeed("first")).onFirst().performTouchInput {
            // The swipe starts 35dp right of centre and ends 35dp left of it, 70dp in all over 500
            // ms.
            swipeLeft(centerX + 35.dp.toPx(), centerX - 35.dp.toPx(), 500)
        }
        // The reply context appearing is the only proof the swipe was taken as a reply.
        compose.waitUntilAtLeastOneExists(hasTestTag("composer.context"), 10_000)
    }

    @Test fun editChangesTheText() {
        openChat()
        send("typo")
        menu("typo", MessageMenuItem.Edit)
        // Replacement clears whatever the composer holds, so only "fixed" is sent.
        compose.onNodeWithTag("composer.input").performTextReplacement("fixed")
        compose.onNodeWithTag("composer.send").performClick()
        // The server text is checked first, then the bubble.
        compose.waitUntil(10_000) { serverMessages().any { it["content"]?.jsonPrimitive?.content == "fixed" } }
        compose.waitUntilAtLeastOneExists(inFeed("fixed"), 10_000)
    }

    @Test fun deleteForEveryoneRemovesIt() {
        openChat()
        send("bye")
        menu("bye", MessageMenuItem.Delete)
        // The delete dialog offers more than one choice; this picks the one for everyone.
        compose.onNodeWithText(string(R.string.chat_delete_for_everyone)).performClick()
        compose.waitUntilDoesNotExist(hasText("bye", substring = true), 10_000)
        // A deleted message may still come back from the server. The check only fails if a "bye"
        // entry is not flagged isDeleted "true".
        assertTrue(serverMessages().none { it["content"]?.jsonPrimitive?.content == "bye" && it["isDeleted"]?.jsonPrimitive?.content != "true" })
    }

    @Test fun forwardSendsACopyToTheChosenChat() {
        openChat()
        val other = Shell.name("other")
        // A second personal chat with a new user gives the forward picker a row showing that
        // user's name.
        val otherId = TestServer.register(other).second
        val otherChat = Shell.api(token, "POST", "/chats/personal", """{"userId":"$otherId"}""")["id"]!!.jsonPrimitive.content
        send("pass it on")
        menu("pass it on", MessageMenuItem.Forward)
        compose.waitUntilAtLeastOneExists(hasText(other), 10_000)
        compose.onNodeWithText(other).performClick()
        compose.waitUntil(10_000) {
            // The copy must land in the other chat and carry forwardedFromId.
            serverMessages(otherChat).any { it["content"]?.jsonPrimitive?.content == "pass it on" && it["forwardedFromId"] != null }
        }
    }

    @Test fun reactionFromTheBarReachesTheServer() {
        openChat("nice")
        longPress("nice")
        // msglayer.react.0 is the first slot of the quick reaction bar in the long-press layer.
        compose.waitUntilAtLeastOneExists(hasTestTag("msglayer.react.0"), 10_000)
        compose.onNodeWithTag("msglayer.react.0").performClick()
        // Picking a reaction must close the layer before the server is checked for exactly one
        // reaction.
        compose.waitUntilDoesNotExist(hasTestTag("msglayer"), 10_000)
        compose.waitUntil(10_000) { message("nice")["reactions"]?.jsonArray?.size == 1 }
    }

    @Test fun pollIsCreatedFromTheAttachSheetVotedOnAndClosed() {
        openChat()
        compose.onNodeWithTag("composer.attach").performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("attach.poll"), 10_000)
        compose.onNodeWithTag("attach.poll").performClick()
        // The question field is the editable node whose text equals the poll_question string.
        val question = hasSetTextAction() and hasText(string(R.string.poll_question))
        compose.waitUntilAtLeastOneExists(question, 10_000)
        compose.onNode(question).performTextInput("Lunch?")
        // Option fields follow the same pattern with poll_option_n numbered from 1.
        compose.onNode(hasSetTextAction() and hasText(string(R.string.poll_option_n, 1))).performTextInput("Soup")
        compose.onNode(hasSetTextAction() and hasText(string(R.string.poll_option_n, 2))).performTextInput("Salad")
        compose.onNodeWithText(string(R.string.action_send)).performClick()
        // The poll is awaited on the server.
        compose.waitUntil(10_000) { serverMessages().any { it["poll"] != null } }
        // The sending mark is awaited gone, so the tap below lands on a sent poll.
        compose.waitUntilDoesNotExist(hasContentDescription(string(R.string.chat_sending)), 10_000)
        compose.waitUntilAtLeastOneExists(inFeed("Salad"), 10_000)
        // Tapping the option's text in the feed casts my vote.
        compose.onAllNodes(inFeed("Salad")).onFirst().performClick()
        compose.waitUntil(10_000) {
            // Salad's count must reach "1".
            serverMessages().first { it["poll"] != null }["poll"]!!.jsonObject["options"]!!.jsonArray
                .single { it.jsonObject["text"]?.jsonPrimitive?.content == "Salad" }.jsonObject["count"]!!.jsonPrimitive.content == "1"
        }
        // The close action is a feed button found by its label.
        compose.onNode(inFeed(string(R.string.poll_close_action))).performClick()
        // Closing must set closed "true" on the server.
        compose.waitUntil(10_000) { serverMessages().first { it["poll"] != null }["poll"]!!.jsonObject["closed"]!!.jsonPrimitive.content == "true" }
        // The bubble must then show the closed label.
        compose.waitUntilAtLeastOneExists(inFeed(string(R.string.poll_closed)), 10_000)
    }

    @Test fun searchInTheChatFindsAMessageAndJumpsBack() {
        openChat("apples here", "bananas there")
        chatMenu("chat.menu.search")
        compose.waitUntilAtLeastOneExists(hasTestTag("search.field"), 10_000)
        // "banana" matches "bananas there" only as a prefix of the word, so the hit must come from
        // a partial match.
        compose.onNodeWithTag("search.field").performTextInput("banana")
        compose.waitUntilAtLeastOneExists(hasTestTag("search.result"), 10_000)
        // The single result must carry the matched line before it is tapped.
        compose.onNodeWithTag("search.result").assert(hasText("bananas there", substring = true)).performClick()
        // Tapping a result leaves search, so the composer shows again.
        compose.waitUntilAtLeastOneExists(hasTestTag("composer.input"), 10_000)
        compose.waitUntilAtLeastOneExists(inFeed("bananas there"), 10_000)
    }

    @Test fun aThemePickedFromTheMenuIsSetForTheChat() {
        openChat("hello")
        chatMenu("chat.menu.theme")
        compose.waitUntilAtLeastOneExists(hasTestTag("themes.ember"), 10_000)
        compose.onNodeWithTag("themes.ember").performClick()
        // The server keeps the chosen theme in the members data, so its JSON text must contain
        // "b:ember".
        compose.waitUntil(10_000) { get("/chats/$chatId").jsonObject["members"].toString().contains("\"b:ember\"") }
        // Picking a theme closes the theme sheet.
        compose.waitUntilDoesNotExist(hasTestTag("chat.themes"), 10_000)
    }

    @Test fun aLinkToAPageOfTheServerShowsItsPreviewCard() {
        val site = Shell.name("site")
        // The display name is what the preview card must show for a link to this user's page on
        // the test server.
        TestServer.register(site, displayName = "Site Card")
        openChat("see ${TestServer.url}/@$site")
        // A longer wait, since the card appears only after the link's page is looked up.
        compose.waitUntilAtLeastOneExists(hasText("Site Card") and hasAnyAncestor(hasTestTag("chat.feed")), 15_000)
    }

    @Test fun deleteForMeHidesItOnlyForMe() {
        openChat("not for me")
        menu("not for me", MessageMenuItem.DeleteForMe)
        compose.onNodeWithText(string(R.string.chat_delete_for_me)).performClick()
        // The line must go from my feed.
        compose.waitUntilDoesNotExist(inFeed("not for me"), 10_000)
        // It must also go from my server view.
        compose.waitUntil(10_000) { serverMessages().none { it["content"]?.jsonPrimitive?.content == "not for me" } }
        // The peer's view still has it; message throws otherwise.
        message("not for me", as_ = peerToken)
    }

    @Test fun severalSelectedAreDeletedTogether() {
        openChat("one", "two")
        // Select turns on selection mode with the long-pressed line already in it.
        menu("one", MessageMenuItem.Select)
        compose.waitUntilAtLeastOneExists(hasTestTag("selection.count"), 10_000)
        // A plain tap on a second line then adds it to the selection.
        compose.onAllNodes(inFeed("two")).onFirst().performClick()
        compose.onNodeWithText(string(R.string.chat_delete)).performClick()
        // Both go through the one delete-for-me choice.
        compose.onNodeWithText(string(R.string.chat_delete_for_me)).performClick()
        compose.waitUntilDoesNotExist(inFeed("two"), 10_000)
        compose.waitUntilDoesNotExist(inFeed("one"), 10_000)
        compose.waitUntil(10_000) { serverMessages().none { it["content"]?.jsonPrimitive?.content in setOf("one", "two") } }
    }

    @Test fun aBlockedPeerIsUnblockedFromTheChat() {
        // The peer is blocked before launch, so the chat opens with an unblock button in place of
        // the composer, and [ready] waits for that button instead.
        openChat(before = { Shell.api(token, "POST", "/users/$peerId/block") }, ready = hasText(string(R.string.chat_unblock)))
        compose.onNodeWithText(string(R.string.chat_unblock)).performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("composer.input"), 10_000)
        // After unblocking, my blocked list must be empty.
        assertTrue(get("/users/blocked").jsonArray.isEmpty())
    }

    @Test fun reportReachesTheServerAndCanBlock() {
        openChat("buy now")
        // The server id is read before reporting so the stored report can be matched to it.
        val id = message("buy now")["id"]!!.jsonPrimitive.content
        menu("buy now", MessageMenuItem.Report)
        compose.waitUntilAtLeastOneExists(hasTestTag("report.sheet"), 10_000)
        compose.onNodeWithTag("report.reason.abuse").performClick()
        // The one toggleable node inside the report sheet is switched on; the unblock button
        // appearing afterwards shows the report also blocked the peer.
        compose.onNode(isToggleable() and hasAnyAncestor(hasTestTag("report.sheet"))).performClick()
        compose.onNodeWithTag("report.comment").performTextInput("unsolicited ads")
        compose.onNodeWithTag("report.send").performClick()
        compose.waitUntilAtLeastOneExists(hasText(string(R.string.chat_unblock)), 10_000)
        // Reports are read by reflection from the stub server's MiscRoutes Kotlin object, through
        // its INSTANCE field and getReports getter, then matched on their string forms.
        val reports = ClassLoader.getSystemClassLoader().loadClass("org.lorvavex.stubs.server.MiscRoutes")
            .let { it.getMethod("getReports").invoke(it.getField("INSTANCE").get(null)) as List<*> }
        // The comment goes alone, with no blank subject line before it.
        assertTrue(reports.any { "$it".contains(id) && "$it".contains("abuse") && "$it".contains("\"comment\":\"unsolicited ads\"") })
        assertEquals(peerId, get("/users/blocked").jsonArray.single().jsonObject["id"]!!.jsonPrimitive.content)
    }

    @Test fun readMarksGoBothWays() {
        // My earlier line, which the peer reads on its own socket before I open the chat.
        openChat("read this", before = { peerReads("and this") })
        // The read mark on it must show once the chat opens.
        compose.waitUntilAtLeastOneExists(hasContentDescription(string(R.string.chat_read)), 10_000)
        // Shown to me, the peer's line is marked read on the server. The main looper runs meanwhile: a mark
        // made before the socket was there goes out with the reload on connecting, which runs on it.
        Shell.waitOnServer(compose) { message("read this")["readBy"]!!.jsonArray.isNotEmpty() }
    }

    /**
     * A file picked through the system document picker must reach the server as a file message.
     */
    @Test fun aPickedFileIsSent() {
        openChat()
        // The nanoTime suffix keeps the name unique, so the server and feed checks cannot match an
        // older file.
        val file = java.io.File(Shell.app.cacheDir, "notes_${System.nanoTime()}.txt").apply { writeText("plain notes") }
        compose.onNodeWithTag("composer.attach").performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("attach.file"), 10_000)
        compose.onNodeWithTag("attach.file").performClick()
        // The system document picker answers with the file.
        scenario!!.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            // The attach item must start the document picker.
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            // The shadow then hands back a file Uri as the picker result.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The message must be of type "file" and carry the file's name somewhere in its JSON.
        compose.waitUntil(15_000) { serverMessages().any { it["type"]?.jsonPrimitive?.content == "file" && "$it".contains(file.name) } }
        compose.waitUntilAtLeastOneExists(inFeed(file.name), 10_000)
        // The sending indicator names this chat's upload, not one running in another chat.
        val model = ChatViewModel(Shell.app.container, chatId)
        // Each fake upload is labelled with its own chat id, so the label read back shows which
        // upload was chosen.
        fun upload(chat: String) = PendingUpload("u-$chat", chat, emptyList(), emptyList(), null, null, "2026-01-01T10:00:00Z", uploading = true, label = chat)
        // The other chat's upload comes first, so simply taking the first entry would fail the
        // assertion.
        runBlocking { UploadsCollector(model).emit(listOf(upload("elsewhere"), upload(chatId))) }
        assertEquals(chatId, model.state.value.sending?.label)
    }

    @Test fun sharedMediaListsTheChatsLinks() {
        openChat("look at https://example.org/page")
        chatMenu("chat.menu.shared")
        compose.waitUntilAtLeastOneExists(hasTestTag("shared.screen"), 10_000)
        // The shared media screen opens on another tab, so Links must be chosen before the host is
        // looked for.
        compose.onNodeWithText(string(R.string.chat_media_tab_links)).performClick()
        compose.waitUntilAtLeastOneExists(hasText("example.org", substring = true) and hasAnyAncestor(hasTestTag("shared.screen")), 10_000)
    }

    @Test fun thePeersTypingShowsInTheTopBar() {
        openChat()
        // The peer's own socket over websocket only, authenticated with its token.
        val peer = IO.socket(TestServer.url, IO.Options.builder().setTransports(arrayOf("websocket")).setAuth(mapOf("token" to peerToken)).build())
        // typing_start is emitted from the connect handler, so it goes only once connected.
        peer.on(Socket.EVENT_CONNECT) { peer.emit("typing_start", chatId) }
        peer.connect()
        try {
            // The typing text must appear.
            compose.waitUntilAtLeastOneExists(hasText(string(R.string.chats_typing)), 10_000)
            // typing_stop then clears it.
            peer.emit("typing_stop", chatId)
            compose.waitUntilDoesNotExist(hasText(string(R.string.chats_typing)), 10_000)
        } finally {
            // The socket is disconnected even when a wait fails.
            peer.disconnect()
        }
    }

    @Test fun aVoiceMessagePlaysAndChangesSpeed() {
        // A voice message from the peer, posted before launch, so it is in the first load.
        openChat(before = {
            Shell.api(peerToken, "POST", "/chats/$chatId/messages", """{"type":"voice","files":[{"url":"/uploads/voice.m4a","type":"voice","name":"voice.m4a"}]}""")
        })
        val play = hasContentDescription(string(R.string.chat_play)) and hasAnyAncestor(hasTestTag("chat.feed"))
        compose.waitUntilAtLeastOneExists(play, 10_000)
        // Tapping play must swap the button to pause.
        compose.onNode(play).performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription(string(R.string.chat_pause)), 10_000)
        // The speed control shows the 1x label; one tap moves it to 1.5x.
        compose.onNodeWithText(string(R.string.voice_speed_1)).performClick()
        compose.waitUntilAtLeastOneExists(hasText(string(R.string.voice_speed_1_5)), 10_000)
        compose.onNode(hasContentDescription(string(R.string.chat_pause))).performClick()
        // Pausing brings the play button back.
        compose.waitUntilAtLeastOneExists(play, 10_000)
    }

    @Test fun aLineSentOfflineWaitsInTheOutboxAndGoesOnReconnect() {
        openChat()
        // The socket is cut on the main thread, as the app would see a dropped connection.
        scenario!!.onActivity { Shell.app.container.socket.disconnect() }
        compose.onNodeWithTag("composer.input").performTextInput("later")
        compose.onNodeWithTag("composer.send").performClick()
        // The line shows in the feed as still sending.
        compose.waitUntilAtLeastOneExists(hasContentDescription(string(R.string.chat_sending)) and hasAnyAncestor(hasTestTag("chat.feed")), 10_000)
        // Meanwhile the server has no copy.
        assertTrue(serverMessages().none { it["content"]?.jsonPrimitive?.content == "later" })
        // Once back online the outbox sends the line.
        Shell.online()
        compose.waitUntil(10_000) { serverMessages().any { it["content"]?.jsonPrimitive?.content == "later" } }
        // The sending mark then clears.
        compose.waitUntilDoesNotExist(hasContentDescription(string(R.string.chat_sending)), 10_000)
    }

    @Test fun aPickedPhotoIsSentAsAnImage() {
        openChat()
        // A 40 by 30 PNG written under cacheDir/media, then exposed through the app's FileProvider
        // at packageName plus ".files".
        val file = java.io.File(Shell.app.cacheDir, "media/pic_${System.nanoTime()}.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(Shell.app, "${Shell.app.packageName}.files", file)
        // Robolectric's file descriptors need java.io opened to it; the picture's bytes are handed over directly.
        shadowOf(Shell.app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        compose.onNodeWithTag("composer.attach").performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("attach.photo"), 10_000)
        compose.onNodeWithTag("attach.photo").performClick()
        // The system photo picker answers with the picture.
        scenario!!.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            // Whatever picker was started is answered with the content Uri.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The message must arrive as type "image".
        compose.waitUntil(15_000) { serverMessages().any { it["type"]?.jsonPrimitive?.content == "image" } }
    }

    /**
     * Opens the attach sheet and picks [tag] in it.
     */
    private fun attach(tag: String) = pick("composer.attach", tag)

    @Test fun aChecklistIsSentFromTheAttachSheetAndTicked() {
        openChat()
        attach("attach.list")
        compose.waitUntilAtLeastOneExists(hasTestTag("checklist.title"), 10_000)
        // The title and the first item, whose field tag ends in .0, are filled.
        compose.onNodeWithTag("checklist.title").performTextInput("Trip")
        compose.onNodeWithTag("checklist.item.0").performTextInput("Tickets")
        compose.onNodeWithTag("checklist.send").performClick()
        compose.waitUntil(10_000) { serverMessages().any { it["checklist"] != null } }
        compose.waitUntilAtLeastOneExists(inFeed("Tickets"), 10_000)
        // Re-fetches on every call, so each wait below reads the item's current server state.
        val item = { serverMessages().first { it["checklist"] != null }["checklist"]!!.jsonObject["items"]!!.jsonArray.single().jsonObject }
        // The feed tags each item with its server id; tapping it ticks the item.
        compose.waitUntilAtLeastOneExists(hasTestTag("chat.checklist.${item()["id"]!!.jsonPrimitive.content}"), 10_000)
        compose.onNodeWithTag("chat.checklist.${item()["id"]!!.jsonPrimitive.content}").performClick()
        // The tick must set doneById on the server.
        compose.waitUntil(10_000) { item()["doneById"] != null }
    }

    @Test fun theCurrentLocationIsShared() {
        openChat()
        // Location permission is granted after the chat is open, just before the place sheet asks
        // for it.
        shadowOf(Shell.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A fix at latitude 52.37 stamped with the current wall-clock and elapsed-realtime times.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.37; longitude = 4.89; accuracy = 12f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The fix is fed through the shadow LocationManager.
        shadowOf(Shell.app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        attach("attach.place")
        compose.waitUntilAtLeastOneExists(hasText(Shell.app.getString(R.string.location_send)), 10_000)
        compose.onNodeWithText(Shell.app.getString(R.string.location_send)).performClick()
        // The latitude must reach the server as the text "52.37".
        compose.waitUntil(10_000) { serverMessages().any { it["location"]?.jsonObject?.get("latitude")?.jsonPrimitive?.content == "52.37" } }
    }

    @Test fun aStickerIsSentFromTheSheet() {
        // The basics pack is added to my stickers before launch, so sticker stk1 is in the sheet.
        openChat(before = { Shell.api(token, "POST", "/stickers/packs/basics/add") })
        compose.onNodeWithTag("composer.stickers").performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("stickers.sticker.stk1"), 10_000)
        compose.onNodeWithTag("stickers.sticker.stk1").performClick()
        compose.waitUntil(10_000) { serverMessages().any { it["type"]?.jsonPrimitive?.content == "sticker" } }
    }

    @Test fun aCallFromTheTopBarRingsThePeer() {
        // Microphone permission is granted before opening, ahead of the call.
        shadowOf(Shell.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        val incoming = LinkedBlockingQueue<JSONObject>()
        val peer = IO.socket(TestServer.url, IO.Options.builder().setTransports(arrayOf("websocket")).setAuth(mapOf("token" to peerToken)).build())
        // Socket callbacks run off the test thread, so incoming calls are handed over through a
        // blocking queue.
        peer.on("call_incoming") { incoming.add(it.first() as JSONObject) }
        peer.connect()
        try {
            // The peer must be connected before the call, or its call_incoming event would be
            // missed.
            compose.waitUntil(10_000) { peer.connected() }
            compose.onNodeWithTag("chat.phone").performClick()
            val end = System.currentTimeMillis() + 15_000
            var call: JSONObject? = null
            // The main looper is idled between 100 ms polls so the app's main-thread work for
            // placing the call keeps running, for up to 15 seconds.
            while (call == null && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); call = incoming.poll(100, TimeUnit.MILLISECONDS) }
            // call!! throws if nothing arrived in time. The ring must name this chat.
            assertEquals(chatId, call!!.getString("chatId"))
            // The call is hung up on the main thread so it does not outlive the test.
            scenario!!.onActivity { Shell.app.container.calls.hangUp() }
        } finally {
            peer.disconnect()
        }
    }

    @Test fun thePinnedListOpensFromTheMenuAndJumpsToTheMessage() {
        openChat(before = { Shell.api(peerToken, "POST", "/chats/$chatId/messages", """{"text":"pin me"}""") })
        compose.waitUntilAtLeastOneExists(inFeed("pin me"), 10_000)
        // A chat list fetched on opening or reconnecting replaces the chat's pins: pin once it has landed.
        compose.waitUntil(10_000) { Shell.app.container.pins.known(chatId) }
        // The pin is made only once the app knows this chat's pins.
        Shell.settle()
        compose.onAllNodes(inFeed("pin me")).onFirst().performTouchInput { longClick() }
        compose.waitUntilAtLeastOneExists(hasTestTag(MessageMenuItem.Pin.tag()), 10_000)
        compose.onNodeWithTag(MessageMenuItem.Pin.tag()).performClick()
        // Pinning shows the pinned bar.
        compose.waitUntilAtLeastOneExists(hasTestTag("chat.pinned"), 10_000)
        // It also closes the menu, so the Pin item is gone.
        compose.waitUntilDoesNotExist(hasTestTag(MessageMenuItem.Pin.tag()), 10_000)
        chatMenu("chat.menu.pinned")
        compose.waitUntilAtLeastOneExists(hasTestTag("pinned.row") and hasText("pin me", substring = true), 10_000)
        // Tapping a row in the pinned list closes the list.
        compose.onNodeWithTag("pinned.row").performClick()
        compose.waitUntilDoesNotExist(hasTestTag("pinned.row"), 10_000)
        // The message is then shown in the feed.
        compose.waitUntilAtLeastOneExists(inFeed("pin me"), 10_000)
        // Unpinned from its menu: the bar goes and the server holds no pin.
        menu("pin me", MessageMenuItem.Unpin)
        compose.waitUntilDoesNotExist(hasTestTag("chat.pinned"), 10_000)
        compose.waitUntil(10_000) { get("/chats/$chatId").jsonObject["pinnedMessages"]!!.jsonArray.isEmpty() }
    }

    @Test fun anImageOpensInTheViewer() {
        openChat(before = {
            val url = Shell.api(token, "GET", "/stickers/packs/basics")["stickers"]!!.jsonArray[0].jsonObject["url"]!!.jsonPrimitive.content
            Shell.api(peerToken, "POST", "/chats/$chatId/messages", """{"type":"image","files":[{"url":"$url","type":"image","name":"pic.png","width":128,"height":128}]}""")
        })
        compose.waitUntilAtLeastOneExists(hasTestTag("chat.media.single"), 10_000)
        compose.onNodeWithTag("chat.media.single").performClick()
        // The viewer is known open by its share button.
        compose.waitUntilAtLeastOneExists(hasContentDescription(Shell.app.getString(R.string.attach_share)), 10_000)
    }

    @Test fun theViewerSwipesToTheNextPhotoOfAnAlbum() {
        openChat(before = {
            val url = Shell.api(token, "GET", "/stickers/packs/basics")["stickers"]!!.jsonArray[0].jsonObject["url"]!!.jsonPrimitive.content
            val file = """{"url":"$url","type":"image","name":"pic.png","width":128,"height":128}"""
            Shell.api(peerToken, "POST", "/chats/$chatId/messages", """{"type":"image","files":[$file,$file]}""")
        })
        // The album tag exists only in the unmerged tree, so both the wait and the lookup search
        // there.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("chat.media.album"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // A tap at a quarter of the width, half height, lands on the left-hand photo, so the
        // viewer opens at position 1 of 2.
        compose.onNodeWithTag("chat.media.album", useUnmergedTree = true).performTouchInput { click(Offset(width * 0.25f, height / 2f)) }
        compose.waitUntilAtLeastOneExists(hasText(string(R.string.viewer_position, 1, 2)), 10_000)
        // Swiping left anywhere on the screen moves to 2 of 2.
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.waitUntilAtLeastOneExists(hasText(string(R.string.viewer_position, 2, 2)), 10_000)
    }

    @Test fun aCommentUnderAChannelPostReachesTheServer() {
        token = Shell.signIn(Shell.name("me")).first
        // A channel of my own with my own post, so no peer is needed.
        chatId = Shell.api(token, "POST", "/chats/channel", """{"name":"News"}""")["id"]!!.jsonPrimitive.content
        val post = Shell.api(token, "POST", "/chats/$chatId/messages", """{"text":"big news"}""")["id"]!!.jsonPrimitive.content
        // The channel opens straight from the launch intent.
        scenario = Shell.launch(Intent(Shell.app, MainActivity::class.java).putExtra("chatId", chatId))
        compose.waitUntilAtLeastOneExists(inFeed("big news"), 30_000)
        Shell.online()
        compose.onAllNodes(inFeed("big news")).onFirst().performTouchInput { longClick() }
        compose.waitUntilAtLeastOneExists(hasTestTag(MessageMenuItem.Comments.tag()), 10_000)
        compose.onNodeWithTag(MessageMenuItem.Comments.tag()).performClick()
        // Comments opens its own input and list, apart from the chat composer.
        compose.waitUntilAtLeastOneExists(hasTestTag("comments.input"), 10_000)
        compose.onNodeWithTag("comments.input").performTextInput("first!")
        compose.onNodeWithTag("comments.send").performClick()
        // The comment must reach the server.
        compose.waitUntil(10_000) { comments(post).contains("first!") }
        // It must also show in the comments list.
        compose.waitUntilAtLeastOneExists(hasText("first!", substring = true) and hasAnyAncestor(hasTestTag("comments.list")), 10_000)
    }

    /**
     * Returns the post's comments as JSON text, so callers check with a plain contains.
     */
    private fun comments(post: String): String = get("/messages/$post/comments").toString()

    /**
     * Job 26: in a group, `@od` offers the member it matches; the pick puts `@username ` in place of the word, and
     * what is typed next follows it.
     */
    @Test fun aMemberIsMentionedFromTheHints() {
        val odin = Shell.name("odin")
        val odinId = TestServer.register(odin, displayName = "Odin").second
        token = Shell.signIn(Shell.name("me")).first
        // A group with Odin as its one other member, so "@od" has exactly one member to match.
        chatId = Shell.api(token, "POST", "/chats/group", """{"name":"Crew","memberIds":["$odinId"]}""")["id"]!!.jsonPrimitive.content
        scenario = Shell.launch(Intent(Shell.app, MainActivity::class.java).putExtra("chatId", chatId))
        compose.waitUntilAtLeastOneExists(hasTestTag("composer.input"), 30_000)
        Shell.online()
        compose.onNodeWithTag("composer.input").performTextInput("hi @od")
        val chip = hasText("Odin") and hasAnyAncestor(hasTestTag("composer.mentions"))
        compose.waitUntilAtLeastOneExists(chip, 10_000)
        compose.onNode(chip).performClick()
        // The pick replaces "@od" with the full username and a trailing space: "hi @od" becomes
        // "hi @" plus the name and a space.
        compose.onNodeWithTag("composer.input").assert(hasText("hi @$odin "))
        compose.onNodeWithTag("composer.input").performTextInput("bring the scores")
        compose.onNodeWithTag("composer.send").performClick()
        // So the words typed next join on as "hi @name bring the scores".
        compose.waitUntil(10_000) { serverMessages().any { it["content"]?.jsonPrimitive?.content == "hi @$odin bring the scores" } }
    }

    /**
     * Job 123/26: in a chat with a bot, `/` offers its commands and `/he` the one it matches; what is typed after
     * the pick follows it, and the line is sent from the composer.
     */
    @Test fun aBotsCommandIsPickedFromTheHints() {
        val owner = TestServer.register(Shell.name("owner")).first
        // A bot owned by a separate user, with a username ending in "_bot".
        val bot = Shell.api(owner, "POST", "/bots/my", """{"name":"Weather","username":"${Shell.name("w")}_bot"}""")["id"]!!.jsonPrimitive.content
        // Two commands are set on it, help and start.
        Shell.api(owner, "PUT", "/bots/my/$bot/commands", """{"commands":[{"command":"help","description":"How to use it"},{"command":"start","description":"Begin"}]}""")
        token = Shell.signIn(Shell.name("me")).first
        // My personal chat with the bot is made from the bot's id.
        chatId = Shell.api(token, "POST", "/chats/personal", """{"userId":"$bot"}""")["id"]!!.jsonPrimitive.content
        scenario = Shell.launch(Intent(Shell.app, MainActivity::class.java).putExtra("chatId", chatId))
        compose.waitUntilAtLeastOneExists(hasTestTag("composer.input"), 30_000)
        Shell.online()
        compose.onNodeWithTag("composer.input").performTextInput("/")
        // A bare "/" lists every command, start among them.
        compose.waitUntilAtLeastOneExists(hasTestTag("bot.command.start") and hasAnyAncestor(hasTestTag("chat.bot.hints")), 15_000)
        compose.onNodeWithTag("composer.input").performTextInput("he")
        // "/he" narrows the list until start is gone.
        compose.waitUntilDoesNotExist(hasTestTag("bot.command.start"), 10_000)
        compose.onNodeWithTag("bot.command.help").performClick()
        // Picking help leaves "/help " in the composer, so typing "me" sends "/help me".
        compose.onNodeWithTag("composer.input").performTextInput("me")
        compose.onNodeWithTag("composer.send").performClick()
        compose.waitUntil(10_000) { serverMessages().any { it["content"]?.jsonPrimitive?.content == "/help me" } }
    }

    /** My line [text], sent through the server, which the peer reads on its own socket; waits until the server has the mark. */
    private fun peerReads(text: String): String {
        // The line is posted as me over HTTP.
        val mine = Shell.api(token, "POST", "/chats/$chatId/messages", """{"text":"$text"}""")["id"]!!.jsonPrimitive.content
        val peer = IO.socket(TestServer.url, IO.Options.builder().setTransports(arrayOf("websocket")).setAuth(mapOf("token" to peerToken)).build())
        // On connect, the peer's socket emits read_messages for that one id.
        peer.on(Socket.EVENT_CONNECT) { peer.emit("read_messages", JSONObject(mapOf("chatId" to chatId, "messageIds" to JSONArray(listOf(mine))))) }
        peer.connect()
        try {
            val end = System.currentTimeMillis() + 10_000
            // The server is polled every 50 ms until readBy is not empty. check throws
            // IllegalStateException after 10 seconds.
            while (message(text)["readBy"]!!.jsonArray.isEmpty()) { check(System.currentTimeMillis() < end); Thread.sleep(50) }
        } finally {
            peer.disconnect()
        }
        // Returns the line's server id.
        return mine
    }

    /**
     * Signs in and opens, as a notification tap does, a group of me and a new peer named [peerName], where a bot
     * added as an admin sees all messages, once [before] ran; returns the bot's username.
     */
    private fun openGroup(peerName: String = Shell.name("peer"), before: () -> Unit = {}): String {
        TestServer.register(peerName).let { peerToken = it.first; peerId = it.second }
        token = Shell.signIn(Shell.name("me")).first
        chatId = Shell.api(token, "POST", "/chats/group", """{"name":"Crew","memberIds":["$peerId"]}""")["id"]!!.jsonPrimitive.content
        // Hyphens in the generated name become underscores before "_bot" is appended.
        val bot = Shell.name("w").replace("-", "_") + "_bot"
        Shell.api(TestServer.register(Shell.name("owner")).first, "POST", "/bots/my", """{"name":"Watcher","username":"$bot"}""")
        // The bot is added with admin true, which is what lets it see all messages.
        Shell.api(token, "POST", "/chats/$chatId/bots", """{"bot":"$bot","admin":true}""")
        // [before] runs once the group and its bot exist but before launch.
        before()
        scenario = Shell.launch(Intent(Shell.app, MainActivity::class.java).putExtra("chatId", chatId))
        compose.waitUntilAtLeastOneExists(hasTestTag("composer.input"), 30_000)
        Shell.online()
        return bot
    }

    /** Job 30: the attach sheet opens the round video note's recorder (the camera gives no frames here). */
    @Test fun aVideoNoteRecorderOpensFromTheAttachSheet() {
        // Camera and microphone are granted first, so the recorder opens instead of a permission
        // prompt.
        shadowOf(Shell.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        openChat()
        attach("attach.circle")
        // The waking-camera text shows the recorder opened.
        compose.waitUntilAtLeastOneExists(hasText(string(R.string.chat_note_camera_waking)), 10_000)
    }

    /**
     * Job 39/52: "Read by" on my line in a group names the member who read it, also one read while the chat is
     * open, whose Read mark shows without reopening.
     */
    @Test fun readByNamesTheMemberWhoReadIt() {
        val peer = Shell.name("peer")
        // The first line is read before launch.
        openGroup(peer, before = { peerReads("who saw this") })
        compose.waitUntilAtLeastOneExists(inFeed("who saw this"), 10_000)
        // The second is read while the chat is open.
        peerReads("and this now")
        // Both read marks must show, counted in the unmerged tree (second argument true), without
        // reopening.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(string(R.string.chat_read)), true).fetchSemanticsNodes().size == 2 }
        menu("and this now", MessageMenuItem.Readers)
        // The peer's name must appear in the read info.
        compose.waitUntilAtLeastOneExists(hasText(peer) and hasAnyAncestor(hasTestTag("chat.readInfo")), 10_000)
    }

    /** Job 39: "Read time" on my line in a personal chat shows when the peer read it. */
    @Test fun readTimeShowsWhenThePeerReadIt() {
        lateinit var mine: String
        // peerReads runs inside [before] and hands back the line's id.
        openChat(before = { mine = peerReads("when seen") })
        compose.waitUntilAtLeastOneExists(inFeed("when seen"), 10_000)
        menu("when seen", MessageMenuItem.ReadTime)
        // The read time is taken from the server and formatted with the same Dates helpers and
        // chat_read_at template, so the expected text matches what the screen builds.
        val at = Dates.parse(get("/messages/$mine/read-time").jsonObject["readAt"]!!.jsonPrimitive.content)!!
        compose.waitUntilAtLeastOneExists(hasText(string(R.string.chat_read_at, Dates.shortDate(at), Dates.time(at))), 10_000)
    }

    /** Jobs 9 and 97: in Russian, the read time of an unread line and the attach sheet's video message are Russian too. */
    @Config(qualifiers = "+ru")
    @Test fun theReadTimeAndTheVideoMessageSpeakRussian() {
        openChat()
        // My own line, not yet read by anyone.
        send("до встречи")
        menu("до встречи", MessageMenuItem.ReadTime)
        compose.waitUntilAtLeastOneExists(hasText("Ещё не прочитано"), 10_000)
        // Back closes the read info before the attach sheet is opened.
        Espresso.pressBack()
        compose.waitUntilDoesNotExist(hasTestTag("chat.readInfo"), 10_000)
        compose.onNodeWithTag("composer.attach").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Видеосообщение"), 10_000)
    }

    /** Job 128: the strip of the bots that see all messages shows in the group, and its tap opens the group's bots. */
    @Test fun theBotsStripOpensTheGroupsBots() {
        // openGroup returns the bot's username.
        val bot = openGroup()
        // The strip must show it with an "@".
        compose.waitUntilAtLeastOneExists(hasText("@$bot", substring = true) and hasTestTag("chat.botsStrip"), 15_000)
        compose.onNodeWithTag("chat.botsStrip").performClick()
        // Tapping the strip opens group settings listing the bot by its display name.
        compose.waitUntilAtLeastOneExists(hasText("Watcher") and hasAnyAncestor(hasTestTag("group.settings")), 15_000)
        // The bot's member row must carry the sees-all text.
        compose.waitUntilAtLeastOneExists(hasTestTag("group.member.bot.$bot") and hasText(string(R.string.botg_sees_all), substring = true), 15_000)
    }
}
