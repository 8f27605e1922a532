package org.lorvavex.app.ui.bots

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.MainActivity
import org.lorvavex.app.R
import org.lorvavex.app.Shell
import org.lorvavex.app.data.BOT_PLACE_GROUP
import org.lorvavex.app.data.addChatBot
import org.lorvavex.app.ui.bots.manage.chatBotRefusalText
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The bot jobs, from MainActivity against the server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp") // a phone's height: My bots' create row clears the tab bar
class BotsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var me: String
    private lateinit var token: String

    private fun text(id: Int) = Shell.app.getString(id)

    /** A bot username free on the server: Latin letters, digits and "_", ending in "bot". */
    private fun botName() = Shell.name("b").replace("-", "_") + "_bot"

    /** The text field inside the tagged form row. */
    private fun field(tag: String) = compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag)))

    private fun createBot(username: String) =
        Shell.api(token, "POST", "/bots/my", """{"name":"Weather","username":"$username"}""")

    @Before fun start() {
        Shell.pointAtServer()
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        me = Shell.name("bots")
        token = Shell.signIn(me).first
    }

    @After fun back() = Shell.pointAtServer()

    /** Job 124: My bots refuses a taken username, then creates the bot under a free one. */
    @Test fun myBotsRefusesATakenUsernameAndCreatesAFreeOne() {
        val taken = botName()
        createBot(taken)
        val free = botName()
        Shell.launch().use {
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.tab_settings)), 30_000)
            compose.onNodeWithText(text(R.string.tab_settings)).performClick()
            compose.waitUntilAtLeastOneExists(hasText(me), 10_000)
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("settings.mybots"))
            compose.onNodeWithTag("settings.mybots").performClick()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.mybots_create)), 15_000)
            compose.onNodeWithText(text(R.string.mybots_create)).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("newbot.name"), 10_000)
            field("newbot.name").performTextReplacement("Weather")
            field("newbot.username").performTextReplacement(taken)
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.mybots_reason_taken)), 10_000)
            field("newbot.username").performTextReplacement(free)
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.mybots_username_free)), 10_000)
            compose.onNodeWithTag("newbot.create").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("bot.manage.main"), 15_000)
        }
        val mine = Shell.api(token, "GET", "/bots/my")["bots"]!!.jsonArray.map { it.jsonObject["username"]!!.jsonPrimitive.content }
        assertTrue(free in mine)
    }

    /** Job 128's limit: a group refuses an eleventh bot, and the app words the refusal with the limit. */
    @Test fun aGroupRefusesAnEleventhBotWithItsLimit() {
        val chat = Shell.api(token, "POST", "/chats/group", """{"name":"Bots","memberIds":[]}""")["id"]!!.jsonPrimitive.content
        repeat(10) { val b = botName(); createBot(b); Shell.api(token, "POST", "/chats/$chat/bots", """{"bot":"$b"}""") }
        val last = botName().also(::createBot)
        val refused = runCatching {
            runBlocking { Shell.app.container.api.addChatBot(chat, last, BOT_PLACE_GROUP, false, emptySet(), null) }
        }.exceptionOrNull()!!
        assertEquals(Shell.app.getString(R.string.botg_err_too_many_bots, 10), chatBotRefusalText(Shell.app, refused))
    }
}
