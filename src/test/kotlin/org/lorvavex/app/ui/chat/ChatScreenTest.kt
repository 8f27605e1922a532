package org.lorvavex.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.MainActivity
import org.lorvavex.app.R
import org.lorvavex.app.Shell
import org.lorvavex.app.testing.TestServer
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The conversation jobs, from MainActivity opening a chat against the server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class ChatScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var token: String
    private lateinit var chatId: String
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun start() {
        Shell.pointAtServer()
        // Android's startup provider attaches the process lifecycle, whose start connects the socket;
        // Robolectric starts no manifest providers, so the test attaches it to this test's app.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process", Context::class.java).invoke(null, Shell.app)
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Signs in, opens a personal chat with a new peer as a notification tap does, and returns the peer's token. */
    private fun openChat(): String {
        val (peerToken, peerId) = TestServer.register(Shell.name("peer"))
        token = Shell.signIn(Shell.name("me")).first
        chatId = Shell.api(token, "POST", "/chats/personal", """{"userId":"$peerId"}""")["id"]!!.jsonPrimitive.content
        scenario = Shell.launch(Intent(Shell.app, MainActivity::class.java).putExtra("chatId", chatId))
        compose.waitUntilAtLeastOneExists(hasTestTag("composer.input"), 30_000)
        return peerToken
    }

    @After fun stop() {
        scenario?.close()
        // The process lifecycle reports the stop after its delay, as when the app leaves the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun send(text: String) {
        compose.onNodeWithTag("composer.input").performTextInput(text)
        compose.onNodeWithTag("composer.send").performClick()
        compose.waitUntil(10_000) { serverMessages().any { it["content"]?.jsonPrimitive?.content == text } }
    }

    /** Long-presses the bubble with [text] and picks [item] from its menu. */
    private fun menu(text: String, item: MessageMenuItem) {
        compose.onNodeWithText(text, substring = true).performTouchInput { longClick() }
        compose.waitUntilAtLeastOneExists(hasTestTag(item.tag()), 10_000)
        compose.onNodeWithTag(item.tag()).performClick()
    }

    private fun serverMessages(chat: String = chatId): List<JsonObject> {
        val conn = URL("${TestServer.url}/api/chats/$chat/messages?limit=50").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        return (Json.parseToJsonElement(conn.inputStream.bufferedReader().use { it.readText() }) as JsonArray).map { it.jsonObject }
    }

    private fun string(id: Int) = Shell.app.getString(id)

    @Test fun sendTextShowsItAndReachesTheServer() {
        openChat()
        send("hello there")
        compose.waitUntilAtLeastOneExists(hasText("hello there", substring = true), 10_000)
    }

    @Test fun replyCarriesTheRepliedMessage() {
        openChat()
        send("first")
        menu("first", MessageMenuItem.Reply)
        compose.waitUntilAtLeastOneExists(hasTestTag("composer.context"))
        send("second")
        val first = serverMessages().first { it["content"]!!.jsonPrimitive.content == "first" }
        val second = serverMessages().first { it["content"]!!.jsonPrimitive.content == "second" }
        assertEquals(first["id"], second["replyToId"])
    }

    @Test fun editChangesTheText() {
        openChat()
        send("typo")
        menu("typo", MessageMenuItem.Edit)
        compose.onNodeWithTag("composer.input").performTextReplacement("fixed")
        compose.onNodeWithTag("composer.send").performClick()
        compose.waitUntil(10_000) { serverMessages().any { it["content"]?.jsonPrimitive?.content == "fixed" } }
        compose.waitUntilAtLeastOneExists(hasText("fixed", substring = true), 10_000)
    }

    @Test fun deleteForEveryoneRemovesIt() {
        openChat()
        send("bye")
        menu("bye", MessageMenuItem.Delete)
        compose.onNodeWithText(string(R.string.chat_delete_for_everyone)).performClick()
        compose.waitUntilDoesNotExist(hasText("bye", substring = true), 10_000)
        assertTrue(serverMessages().none { it["content"]?.jsonPrimitive?.content == "bye" && it["isDeleted"]?.jsonPrimitive?.content != "true" })
    }

    @Test fun forwardSendsACopyToTheChosenChat() {
        openChat()
        val other = Shell.name("other")
        val otherId = TestServer.register(other).second
        val otherChat = Shell.api(token, "POST", "/chats/personal", """{"userId":"$otherId"}""")["id"]!!.jsonPrimitive.content
        send("pass it on")
        menu("pass it on", MessageMenuItem.Forward)
        compose.waitUntilAtLeastOneExists(hasText(other), 10_000)
        compose.onNodeWithText(other).performClick()
        compose.waitUntil(10_000) {
            serverMessages(otherChat).any { it["content"]?.jsonPrimitive?.content == "pass it on" && it["forwardedFromId"] != null }
        }
    }

}
