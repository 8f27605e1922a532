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
import androidx.compose.ui.test.isToggleable
import androidx.test.core.app.ActivityScenario
import org.lorvavex.app.testing.TestServer
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.ui.common.InAppBanners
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

    private fun createBot(username: String, owner: String = token) =
        Shell.api(owner, "POST", "/bots/my", """{"name":"Weather","username":"$username"}""")

    private fun id(o: kotlinx.serialization.json.JsonObject) = o["id"]!!.jsonPrimitive.content

    private fun click(tag: String, wait: Long = 15_000) {
        compose.waitUntilAtLeastOneExists(hasTestTag(tag), wait)
        compose.onNodeWithTag(tag).performClick()
    }

    /** Another user's new bot: its owner's token and the bot's id. */
    private fun othersBot(): Pair<String, String> {
        val owner = TestServer.register(Shell.name("owner")).first
        return owner to id(createBot(botName(), owner))
    }

    /** My chat with [bot], opened as a notification tap opens it, with the socket up. */
    private fun openBotChat(bot: String, socket: Boolean = true): Pair<String, ActivityScenario<MainActivity>> {
        val chat = id(Shell.api(token, "POST", "/chats/personal", """{"userId":"$bot"}"""))
        val scenario = Shell.launch(Intent(Shell.app, MainActivity::class.java).putExtra("chatId", chat))
        // The chat knows its peer once its call buttons show; the title then opens the profile.
        compose.waitUntilAtLeastOneExists(hasTestTag("chat.phone") or hasTestTag("chat.callmenu"), 30_000)
        if (socket) Shell.online()
        return chat to scenario
    }

    /** The bot's profile, from its chat's title once the chat knows its peer is a bot. */
    private fun openProfile() {
        compose.waitUntilAtLeastOneExists(hasText(text(R.string.bot_badge)), 15_000)
        click("chat.title")
        compose.waitUntilAtLeastOneExists(hasTestTag("bot.profile.share"), 15_000)
    }

    /** The bot's API key, issued to its owner. */
    private fun key(owner: String, bot: String) =
        Shell.api(owner, "POST", "/bots/my/$bot/token", """{"password":"secret123"}""")["token"]!!.jsonPrimitive.content

    /** Settings, then My bots, then [username]'s manage screen. */
    private fun manage(username: String) {
        compose.waitUntilAtLeastOneExists(hasText(text(R.string.tab_settings)), 30_000)
        compose.onNodeWithText(text(R.string.tab_settings)).performClick()
        compose.waitUntilAtLeastOneExists(hasText(me), 10_000)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("settings.mybots"))
        click("settings.mybots")
        click("mybots.bot.$username")
        compose.waitUntilAtLeastOneExists(hasTestTag("bot.manage.main"), 15_000)
    }

    @Before fun start() {
        Shell.pointAtServer()
        InAppBanners.hide()
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        me = Shell.name("bots")
        val (t, id) = Shell.signIn(me)
        token = t
        // The bots probe answers for this account before the app starts: a probe for a new account
        // drops the bot kinds learned so far, which an earlier test's account would make it do later.
        runBlocking { BotsSupport.refresh(Shell.app.container.api, id) }
    }

    // The in-app banner is process-wide: one left from this test's bot message would cover the next
    // test's chat title, and a tap there would open this test's chat.
    @After fun back() { Shell.stop(); InAppBanners.hide(); Shell.pointAtServer() }

    /** Job 122: a bot's profile, opened from its chat, starts the bot: /start reaches the chat. */
    @Test fun aBotsProfileStartsTheBot() {
        val (owner, bot) = othersBot()
        openBotChat(bot).second.use {
            openProfile()
            click("bot.profile.start")
            compose.waitUntil(15_000) { Shell.api(owner, "GET", "/bots/my/$bot/log").toString().contains("/start") }
        }
    }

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

    /** Job 125: manage a bot: its commands are saved, an API key is issued, and the bot is deleted. */
    @Test fun manageABotsCommandsKeyAndDeletion() {
        val bot = botName()
        val botId = id(createBot(bot))
        Shell.launch().use {
            manage(bot)
            click("bot.manage.commands")
            click("bot.manage.command.add")
            field("bot.manage.command.0.name").performTextReplacement("help")
            field("bot.manage.command.0.description").performTextReplacement("How to use it")
            click("botsub.save")
            compose.waitUntilAtLeastOneExists(hasTestTag("bot.manage.main"), 15_000)
            assertTrue(Shell.api(token, "GET", "/bots/my/$botId")["commands"].toString().contains("\"help\""))
            click("bot.manage.key")
            field("bot.key.password").performTextReplacement("secret123")
            click("bot.key.issue")
            compose.waitUntilAtLeastOneExists(hasTestTag("bot.key.value"), 15_000)
            click("bot.key.done")
            compose.waitUntil(15_000) { Shell.api(token, "GET", "/bots/my/$botId")["key"] != null }
            // The page reloads the bot after the key: a tap on the row it replaces is lost. The reload starts
            // once the page is composed again, so the calls are waited on after that.
            compose.waitForIdle()
            Shell.settle()
            compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("bot.manage.main"))).performScrollToNode(hasTestTag("bot.manage.delete"))
            click("bot.manage.delete")
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.p4_delete_confirm)), 10_000)
            compose.onNodeWithText(text(R.string.p4_delete_confirm)).performClick()
            compose.waitUntil(15_000) { Shell.api(token, "GET", "/bots/my/$botId")["status"]!!.jsonPrimitive.content == "deleted" }
        }
    }

    /** Job 126: a bot's apps page creates a mini app. */
    @Test fun botAppsCreateAMiniApp() {
        val bot = botName()
        val botId = id(createBot(bot))
        Shell.launch().use {
            manage(bot)
            click("bot.manage.apps")
            click("botmini.create")
            field("botapp.field.name").performTextReplacement("Shop")
            field("botapp.field.short").performTextReplacement("shop")
            field("botapp.field.url").performTextReplacement("https://shop.example.com/")
            field("botapp.field.privacy").performTextReplacement("https://shop.example.com/privacy")
            click("botapp.save")
            compose.waitUntil(15_000) { Shell.api(token, "GET", "/bots/my/$botId/apps")["apps"].toString().contains("\"shortName\":\"shop\"") }
        }
    }

    /** Job 127: the bot's profile adds it to my group as an admin with the rights picked. */
    @Test fun aBotJoinsAGroupAsAdminWithItsRights() {
        val bot = othersBot().second
        val group = id(Shell.api(token, "POST", "/chats/group", """{"name":"Crew","memberIds":[]}"""))
        openBotChat(bot, socket = false).second.use {
            openProfile()
            compose.onNodeWithTag("bot.profile.addGroup").performScrollTo().performClick()
            click("botadd.chat.$group")
            compose.waitUntilAtLeastOneExists(hasTestTag("botrights.admin"), 15_000)
            compose.onNode(isToggleable() and hasAnyAncestor(hasTestTag("botrights.admin"))).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("botrights.right.can_pin_messages"), 10_000)
            compose.onNode(isToggleable() and hasAnyAncestor(hasTestTag("botrights.right.can_pin_messages"))).performClick()
            click("botrights.save")
            compose.waitUntil(15_000) {
                val entry = Shell.api(token, "GET", "/chats/$group/bots")["bots"]!!.jsonArray.firstOrNull()?.jsonObject
                entry?.get("status")?.jsonPrimitive?.content == "administrator" && entry["rights"].toString().contains("\"can_pin_messages\":true")
            }
        }
    }

    /** Job 123: the commands sheet sends the picked command; the bot's owner reads it through the
     *  Bot API and the bot's answer shows in the chat. */
    @Test fun aPickedCommandReachesTheBotAndItsAnswerShows() {
        val (owner, bot) = othersBot()
        Shell.api(owner, "PUT", "/bots/my/$bot/commands", """{"commands":[{"command":"help","description":"How to use it"}]}""")
        val key = key(owner, bot)
        val (chat, scenario) = openBotChat(bot)
        scenario.use {
            click("chat.bot.menu")
            click("bot.command.help")
            // The sheet's window is gone before the test ends, or it outlives the activity into the next test.
            compose.waitUntilDoesNotExist(hasTestTag("chat.bot.commands"), 10_000)
            compose.waitUntil(15_000) { Shell.api(token, "GET", "/bot/$key/updates").toString().contains("\"content\":\"/help\"") }
            Shell.api(token, "POST", "/bot/$key/messages", """{"chatId":"$chat","text":"Ask me anything"}""")
            compose.waitUntilAtLeastOneExists(hasText("Ask me anything", substring = true), 15_000)
        }
    }

    /** Job 130: a bot's main app asks consent on launch; allowing records it on the server and launches
     *  again, which here ends at the app's notice that this WebView can't host mini apps. */
    @Test fun launchingAMiniAppAsksConsentFirst() {
        val (owner, bot) = othersBot()
        val app = Shell.api(owner, "POST", "/bots/my/$bot/apps", """{"name":"Shop","shortName":"shop","appUrl":"https://shop.example.com/"}""")
        val appId = id(app["app"]!!.jsonObject)
        Shell.api(owner, "PUT", "/bots/my/$bot/main-app", """{"appId":"$appId"}""")
        openBotChat(bot).second.use {
            openProfile()
            click("bot.profile.openApp")
            click("miniapp.consent.allow")
            compose.waitUntilAtLeastOneExists(hasTestTag("miniapp.webview.old"), 15_000)
            assertTrue(Shell.api(token, "GET", "/miniapps/grants")["grants"].toString().contains("\"basic\":true"))
        }
    }

    /** Job 123's buttons: a tap on a bot message's inline button in its chat reaches the bot's updates, and the
     *  answer its owner gives through the Bot API shows in the chat. */
    @Test fun aButtonPressReachesTheBotAndItsAnswerComesBack() {
        val (owner, bot) = othersBot()
        val key = key(owner, bot)
        val (chat, scenario) = openBotChat(bot)
        scenario.use {
            val sent = id(Shell.api(token, "POST", "/bot/$key/messages",
                """{"chatId":"$chat","text":"Pick","markup":{"inline":[[{"id":"sun","text":"Sunny","kind":"callback"}]]}}"""))
            click("bot.button.sun")
            compose.waitUntil(15_000) { Shell.api(token, "GET", "/bot/$key/updates").toString().contains("\"buttonId\":\"sun\"") }
            Shell.api(token, "POST", "/bot/$key/answers", """{"messageId":"$sent","buttonId":"sun","text":"Sunny it is"}""")
            compose.waitUntilAtLeastOneExists(hasText("Sunny it is"), 15_000)
        }
    }
}
