package org.lorvavex.app.ui.chat

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import io.socket.client.IO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.MainActivity
import org.lorvavex.app.R
import org.lorvavex.app.Shell
import org.lorvavex.app.testing.TestServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.net.HttpURLConnection
import java.net.URL

/** More conversation jobs, from MainActivity opening a chat (as a notification tap) against the server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatMoreJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var token: String
    private lateinit var chatId: String
    private lateinit var peerToken: String
    private lateinit var peerId: String
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun start() {
        Shell.pointAtServer()
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stop() {
        scenario?.close()
        Shell.stop()
    }

    /** Signs in, opens a personal chat with a new peer, as a notification tap does, and waits for [ready] and the socket. */
    private fun openChat(before: () -> Unit = {}, ready: SemanticsMatcher = hasTestTag("composer.input")) {
        TestServer.register(Shell.name("peer")).let { peerToken = it.first; peerId = it.second }
        token = Shell.signIn(Shell.name("me")).first
        chatId = Shell.api(token, "POST", "/chats/personal", """{"userId":"$peerId"}""")["id"]!!.jsonPrimitive.content
        before()
        scenario = Shell.launch(Intent(Shell.app, MainActivity::class.java).putExtra("chatId", chatId))
        compose.waitUntilAtLeastOneExists(ready, 30_000)
        Shell.online()
    }

    private fun inFeed(text: String) = hasText(text, substring = true) and hasAnyAncestor(hasTestTag("chat.feed"))

    private fun serverMessages(): List<JsonObject> {
        val conn = URL("${TestServer.url}/api/chats/$chatId/messages?limit=50").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        return Json.parseToJsonElement(conn.inputStream.bufferedReader().use { it.readText() }).jsonArray.map { it.jsonObject }
    }

    private fun attach(tag: String) {
        compose.onNodeWithTag("composer.attach").performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag(tag), 10_000)
        compose.onNodeWithTag(tag).performClick()
    }

    @Test fun aChecklistIsSentFromTheAttachSheetAndTicked() {
        openChat()
        attach("attach.list")
        compose.waitUntilAtLeastOneExists(hasTestTag("checklist.title"), 10_000)
        compose.onNodeWithTag("checklist.title").performTextInput("Trip")
        compose.onNodeWithTag("checklist.item.0").performTextInput("Tickets")
        compose.onNodeWithTag("checklist.send").performClick()
        compose.waitUntil(10_000) { serverMessages().any { it["checklist"] != null } }
        compose.waitUntilAtLeastOneExists(inFeed("Tickets"), 10_000)
        val item = { serverMessages().first { it["checklist"] != null }["checklist"]!!.jsonObject["items"]!!.jsonArray.single().jsonObject }
        compose.waitUntilAtLeastOneExists(hasTestTag("chat.checklist.${item()["id"]!!.jsonPrimitive.content}"), 10_000)
        compose.onNodeWithTag("chat.checklist.${item()["id"]!!.jsonPrimitive.content}").performClick()
        compose.waitUntil(10_000) { item()["doneById"] != null }
    }

    @Test fun theCurrentLocationIsShared() {
        openChat()
        shadowOf(Shell.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.37; longitude = 4.89; accuracy = 12f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(Shell.app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        attach("attach.place")
        compose.waitUntilAtLeastOneExists(hasText(Shell.app.getString(R.string.location_send)), 10_000)
        compose.onNodeWithText(Shell.app.getString(R.string.location_send)).performClick()
        compose.waitUntil(10_000) { serverMessages().any { it["location"]?.jsonObject?.get("latitude")?.jsonPrimitive?.content == "52.37" } }
    }

    @Test fun aStickerIsSentFromTheSheet() {
        openChat(before = { Shell.api(token, "POST", "/stickers/packs/basics/add") })
        compose.onNodeWithTag("composer.stickers").performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("stickers.sticker.stk1"), 10_000)
        compose.onNodeWithTag("stickers.sticker.stk1").performClick()
        compose.waitUntil(10_000) { serverMessages().any { it["type"]?.jsonPrimitive?.content == "sticker" } }
    }

    @Test fun aCallFromTheTopBarRingsThePeer() {
        shadowOf(Shell.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        val incoming = LinkedBlockingQueue<JSONObject>()
        val peer = IO.socket(TestServer.url, IO.Options.builder().setTransports(arrayOf("websocket")).setAuth(mapOf("token" to peerToken)).build())
        peer.on("call_incoming") { incoming.add(it.first() as JSONObject) }
        peer.connect()
        try {
            compose.waitUntil(10_000) { peer.connected() }
            compose.onNodeWithTag("chat.phone").performClick()
            val end = System.currentTimeMillis() + 15_000
            var call: JSONObject? = null
            while (call == null && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); call = incoming.poll(100, TimeUnit.MILLISECONDS) }
            assertEquals(chatId, call!!.getString("chatId"))
            scenario!!.onActivity { Shell.app.container.calls.hangUp() }
        } finally {
            peer.disconnect()
        }
    }

    @Test fun thePinnedListOpensFromTheMenuAndJumpsToTheMessage() {
        openChat(before = { Shell.api(peerToken, "POST", "/chats/$chatId/messages", """{"text":"pin me"}""") })
        compose.waitUntilAtLeastOneExists(inFeed("pin me"), 10_000)
        compose.onAllNodes(inFeed("pin me")).onFirst().performTouchInput { longClick() }
        compose.waitUntilAtLeastOneExists(hasTestTag(MessageMenuItem.Pin.tag()), 10_000)
        compose.onNodeWithTag(MessageMenuItem.Pin.tag()).performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("chat.pinned"), 10_000)
        compose.onNodeWithTag("chat.menu").performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("chat.menu.pinned"), 10_000)
        compose.onNodeWithTag("chat.menu.pinned").performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("pinned.row") and hasText("pin me", substring = true), 10_000)
        compose.onNodeWithTag("pinned.row").performClick()
        compose.waitUntilDoesNotExist(hasTestTag("pinned.row"), 10_000)
        compose.waitUntilAtLeastOneExists(inFeed("pin me"), 10_000)
    }

    @Test fun anImageOpensInTheViewer() {
        openChat(before = {
            val url = Shell.api(token, "GET", "/stickers/packs/basics")["stickers"]!!.jsonArray[0].jsonObject["url"]!!.jsonPrimitive.content
            Shell.api(peerToken, "POST", "/chats/$chatId/messages", """{"type":"image","files":[{"url":"$url","type":"image","name":"pic.png","width":128,"height":128}]}""")
        })
        compose.waitUntilAtLeastOneExists(hasTestTag("chat.media.single"), 10_000)
        compose.onNodeWithTag("chat.media.single").performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription(Shell.app.getString(R.string.attach_share)), 10_000)
    }

    @Test fun aCommentUnderAChannelPostReachesTheServer() {
        token = Shell.signIn(Shell.name("me")).first
        chatId = Shell.api(token, "POST", "/chats/channel", """{"name":"News"}""")["id"]!!.jsonPrimitive.content
        val post = Shell.api(token, "POST", "/chats/$chatId/messages", """{"text":"big news"}""")["id"]!!.jsonPrimitive.content
        scenario = Shell.launch(Intent(Shell.app, MainActivity::class.java).putExtra("chatId", chatId))
        compose.waitUntilAtLeastOneExists(inFeed("big news"), 30_000)
        Shell.online()
        compose.onAllNodes(inFeed("big news")).onFirst().performTouchInput { longClick() }
        compose.waitUntilAtLeastOneExists(hasTestTag(MessageMenuItem.Comments.tag()), 10_000)
        compose.onNodeWithTag(MessageMenuItem.Comments.tag()).performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("comments.input"), 10_000)
        compose.onNodeWithTag("comments.input").performTextInput("first!")
        compose.onNodeWithTag("comments.send").performClick()
        compose.waitUntil(10_000) { comments(post).contains("first!") }
        compose.waitUntilAtLeastOneExists(hasText("first!", substring = true) and hasAnyAncestor(hasTestTag("comments.list")), 10_000)
    }

    private fun comments(post: String): String {
        val conn = URL("${TestServer.url}/api/messages/$post/comments").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        return conn.inputStream.bufferedReader().use { it.readText() }
    }
}
