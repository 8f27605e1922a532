package org.lorvavex.app.ui.chat

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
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
import org.robolectric.annotation.Config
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
}
