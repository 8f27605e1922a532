/*
 * Drives the group and channel screens of MainActivity end to end under Robolectric, then checks
 * each result by calling the test server's HTTP API. Each test signs in a fresh user in start,
 * sets up chats or other users directly through call, and launches the activity, sometimes with a
 * deep-link or notification intent. It then walks the UI by test tags and resource texts and polls
 * the server until the expected state appears. The private helpers share the compose rule and the
 * token: waitFor and its wrappers block for up to 30 seconds and list the visible screen text on a
 * miss, and the tap helpers wait, scroll into view and click, in that order.
 */
package org.lorvavex.app.ui.chats

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.JsonElement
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
import org.lorvavex.app.Shell.call
import org.lorvavex.app.design.ServerText
import org.lorvavex.app.testing.TestServer
import org.robolectric.annotation.Config

/** The group and channel jobs, from MainActivity against the server replacement. */
@OptIn(ExperimentalTestApi::class)
// A phone-sized screen: the chat list's cards leave the rows in view.
@Config(qualifiers = "w360dp-h800dp")
@RunWith(AndroidJUnit4::class)
class GroupsTest {
    // v2: effects resume on the main thread, as the app's own dispatcher puts them, not on the IO thread.
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Bearer token of the user signed in by start, used by most setup and check calls. It is set
     * before any test body runs, so the lateinit is always filled when read.
     */
    private lateinit var token: String
    /**
     * Server id of that same user, compared against member lists to prove joins, subscriptions and
     * group membership.
     */
    private lateinit var myId: String

    /**
     * Resolves a string resource with format arguments through the app context, so UI matches
     * follow whatever locale the test runs under.
     */
    private fun text(id: Int, vararg args: Any) = Shell.app.getString(id, *args)

    /**
     * Runs before each test. The server target is set before signIn, which returns the pair
     * (token, user id) that is split into the two fields.
     */
    @Before fun start() {
        Shell.pointAtServer()
        Shell.signIn(Shell.name("me")).let { token = it.first; myId = it.second }
    }

    @After fun end() = Shell.stop()

    /**
     * Reads one string field of a JSON object. A missing key throws at the !!, so the test fails
     * at that line instead of comparing against null.
     */
    private fun JsonElement.str(key: String) = jsonObject[key]!!.jsonPrimitive.content

    /**
     * Collects the userId of every entry in a chat's members array, in the order the server sent
     * them.
     */
    private fun memberIds(chat: JsonObject) =
        chat["members"]!!.jsonArray.map { it.jsonObject["userId"]!!.jsonPrimitive.content }

    /**
     * The signed-in user's chat list from the server, each entry as a JSON object; the creation
     * and leave tests poll it.
     */
    private fun myChats() = call(token, "GET", "/chats").jsonArray.map { it.jsonObject }

    /** A group of [owner] named [name] with [members]; its id. */
    private fun group(owner: String, name: String, vararg members: String): String =
        call(owner, "POST", "/chats/group", """{"name":"$name","memberIds":[${members.joinToString { "\"$it\"" }}]}""").str("id")

    /**
     * Tag and text shortcuts for waitFor, used before interactions so a test never acts on a node
     * that has not been composed yet.
     */
    private fun waitTag(tag: String) = waitFor(hasTestTag(tag), tag)

    private fun waitText(text: String) = waitFor(hasText(text), text)

    /** Waits for [matcher]; a miss names [what] and the screen's texts. */
    private fun waitFor(matcher: SemanticsMatcher, what: String) = try {
        // Polls the semantics tree for up to 30 seconds until at least one node matches.
        compose.waitUntilAtLeastOneExists(matcher, 30_000)
    } catch (e: Throwable) {
        // Any failure, including the timeout, is rethrown as an AssertionError whose message holds
        // the screen's texts from Shell.screenText, with the original error kept as the cause.
        throw AssertionError("no $what on ${Shell.screenText(compose)}", e)
    }

    /** Types into the text field that carries [tag] or sits inside it. */
    private fun type(tag: String, value: String) =
        compose.onAllNodes(hasSetTextAction() and (hasTestTag(tag) or hasAnyAncestor(hasTestTag(tag)))).onFirst()
            .performTextInput(value)

    /** From the chat list, the new-chat sheet's [row] ("newchat.group" or "newchat.channel"). */
    private fun openNew(row: String) {
        // The new-chat button is awaited first because the list may not be composed right after
        // launch. The sheet row comes next, and both the group row and the channel row must land
        // on the same newgroup.screen.
        waitTag("chats.new")
        compose.onNodeWithTag("chats.new").performClick()
        waitTag(row)
        compose.onNodeWithTag(row).performClick()
        waitTag("newgroup.screen")
    }

    /** Opens [chatId] from the chat list and its settings from the chat's title. */
    private fun openSettings(chatId: String) {
        // Waits for the row tagged with that chat id, taps it, then hands off to openFromTitle to
        // reach the settings screen.
        waitTag("chats.row.$chatId")
        compose.onNodeWithTag("chats.row.$chatId").performClick()
        openFromTitle("group.settings")
    }

    /** Taps the chat's title until [tag] shows: the title opens nothing until the chat has loaded. */
    private fun openFromTitle(tag: String) {
        waitTag("chat.title")
        // Runs up to 10 rounds: each round taps the title if it is present, then waits 3 seconds
        // for the tag and returns at once on success. After the tenth miss, the final waitTag
        // gives a further 30 seconds and the screen-text failure message.
        repeat(10) {
            // The title's presence is checked before clicking because onNodeWithTag throws if no
            // node carries the tag at that moment.
            if (compose.onAllNodes(hasTestTag("chat.title")).fetchSemanticsNodes().isNotEmpty())
                compose.onNodeWithTag("chat.title").performClick()
            // runCatching turns the 3-second timeout into a failed Result, so a miss starts
            // another round instead of ending the test.
            if (runCatching { compose.waitUntilAtLeastOneExists(hasTestTag(tag), 3_000) }.isSuccess) return
        }
        waitTag(tag)
    }

    /**
     * Picks the peer by searching their unique name and checks that create stays disabled until a
     * name is typed. It then polls the server for a chat named Weekend whose members include the
     * peer.
     */
    @Test fun aGroupNeedsANameAndIsCreatedWithThePickedPerson() {
        val peer = TestServer.unique("peer")
        val (_, peerId) = TestServer.register(peer)
        Shell.launch().use {
            openNew("newchat.group")
            type("newgroup.search", peer)
            waitTag("newgroup.user.$peer")
            compose.onNodeWithTag("newgroup.user.$peer").performClick()
            // Someone is picked, but without a name the group cannot be made.
            compose.onNodeWithTag("newgroup.create").assertIsNotEnabled()
            type("newgroup.name", "Weekend")
            compose.onNodeWithTag("newgroup.create").assertIsEnabled().performClick()
            // Creation is confirmed from the server, not the UI, by polling myChats for up to 15
            // seconds.
            compose.waitUntil(15_000) {
                myChats().any { it["name"]?.jsonPrimitive?.content == "Weekend" && peerId in memberIds(it) }
            }
        }
    }

    /**
     * A channel with only a name can be created. Switching to public and entering a two-letter
     * name shows the too-short message and disables create; switching public off again re-enables
     * it. The server must then hold a chat of type channel with that name.
     */
    @Test fun aChannelNeedsNoMembersAndAPublicNameTheRulesRejectKeepsItBack() {
        Shell.launch().use {
            openNew("newchat.channel")
            type("newgroup.name", "News of the day")
            compose.onNodeWithTag("newgroup.create").assertIsEnabled()
            compose.onNodeWithTag("newgroup.public").performClick()
            type("newgroup.publicName", "ab")
            waitText(text(R.string.chcode_name_too_short))
            compose.onNodeWithTag("newgroup.create").assertIsNotEnabled()
            // The second tap on the public switch turns it back off, so the rejected public name
            // no longer blocks creation.
            compose.onNodeWithTag("newgroup.public").performClick()
            compose.onNodeWithTag("newgroup.create").assertIsEnabled().performClick()
            compose.waitUntil(15_000) {
                myChats().any { it["name"]?.jsonPrimitive?.content == "News of the day" && it["type"]?.jsonPrimitive?.content == "channel" }
            }
        }
    }

    /** Opens [chatId]'s settings from the chat, started as its notification does (the default screen has no room for the row in the list). */
    private fun openGroupSettings(chatId: String) =
        Shell.launch(Intent(Shell.app, MainActivity::class.java).putExtra("chatId", chatId)).also { openFromTitle("group.settings") }

    // With a width or height qualifier, Robolectric never idles on a dialog holding a text field
    // (robolectric/robolectric#8460); the default screen is used here.
    @Config(qualifiers = "en")
    @Test fun groupSettingsRenameTheGroup() {
        // Creates a group with one fresh peer through the API, then opens its settings from a
        // chatId intent instead of the list.
        val chatId = group(token, "Old name", TestServer.register(TestServer.unique("peer")).second)
        openGroupSettings(chatId).use {
            tapText(text(R.string.group_rename))
            // The rename dialog's field is found as the one set-text node inside a dialog.
            // performTextReplacement replaces the old name instead of appending to it.
            val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
            field.performTextReplacement("New name")
            compose.onNode(hasText(text(R.string.action_save)) and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntil(15_000) { call(token, "GET", "/chats/$chatId").str("name") == "New name" }
        }
    }

    /**
     * Adds a newcomer through the member sheet, removes one member, then leaves the group,
     * confirming each step on the server before the next.
     */
    @Test fun groupSettingsAddAndRemoveAMemberThenLeave() {
        val (_, peerId) = TestServer.register(TestServer.unique("peer"))
        val newcomer = TestServer.unique("new")
        val (_, newId) = TestServer.register(newcomer)
        val chatId = group(token, "Crew", peerId)
        Shell.launch().use {
            openSettings(chatId)
            waitTag("group.members.add")
            compose.onNodeWithTag("group.members.add").reveal().performClick()
            compose.waitUntilAtLeastOneExists(hasSetTextAction(), 10_000)
            // onLast takes the last text field in the tree, which is where the add sheet's search
            // field is expected to be.
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(newcomer)
            // Matches the search result by the newcomer's name while excluding the text field that
            // holds the same typed text.
            val found = hasText(newcomer) and !hasSetTextAction()
            waitFor(found, newcomer)
            compose.onAllNodes(found).onFirst().performClick()
            // The sheet's button, last of the "Add members" texts (the row behind the sheet reads the same).
            compose.onAllNodes(hasText(text(R.string.group_action_add_members)) and hasClickAction()).onLast().performClick()
            compose.waitUntil(15_000) { newId in memberIds(call(token, "GET", "/chats/$chatId").jsonObject) }
            // The sheet, and its search field with it, is gone.
            compose.waitUntilDoesNotExist(hasSetTextAction(), 10_000)
            compose.waitUntilAtLeastOneExists(hasContentDescription(text(R.string.group_remove_member)), 15_000)
            compose.onAllNodes(hasContentDescription(text(R.string.group_remove_member))).onFirst().reveal().performClick()
            compose.onNode(hasText(text(R.string.action_delete)) and hasAnyAncestor(isDialog())).performClick()
            // After the add, the group holds three people: me, the peer and the newcomer. Removing
            // the first listed removable member must bring the count to 2.
            compose.waitUntil(15_000) { memberIds(call(token, "GET", "/chats/$chatId").jsonObject).size == 2 }
            // Leave is tapped in the settings list and then confirmed by the dialog button with
            // the same text. Success is the chat vanishing from my list.
            tapText(text(R.string.group_leave_group))
            compose.onNode(hasText(text(R.string.group_leave_group)) and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntil(15_000) { myChats().none { it.str("id") == chatId } }
        }
    }

    /**
     * Creates a named invite link from the links screen, then revokes it through the row's menu
     * and its confirm dialog.
     */
    @Test fun anInviteLinkIsCreatedAndRevokedFromTheLinksScreen() {
        val (_, peerId) = TestServer.register(TestServer.unique("peer"))
        val chatId = group(token, "Linked", peerId)
        Shell.launch().use {
            openSettings(chatId)
            tapText(text(R.string.group_links_group))
            waitTag("links.create")
            compose.onNodeWithTag("links.create").reveal().performClick()
            waitTag("links.edit")
            type("links.edit.name", "For friends")
            compose.onNodeWithTag("links.edit.save").performClick()
            // The link list is searched as raw JSON text for the name, so where the name sits in
            // the response does not matter.
            compose.waitUntil(15_000) { call(token, "GET", "/chats/$chatId/invite-links").toString().contains("For friends") }
            // single() throws unless exactly one link sits under mine, which ties the rest of the
            // test to the link just made.
            val linkId = call(token, "GET", "/chats/$chatId/invite-links").jsonObject["mine"]!!.jsonArray.single().str("id")
            tapTag("links.row.$linkId")
            tapTag("link.more")
            tapTag("links.menu.revoke")
            compose.onNode(hasText(text(R.string.links_action_revoke)) and hasAnyAncestor(isDialog())).performClick()
            // Revocation is proven by the link id appearing in the serialized revoked field of the
            // same endpoint.
            compose.waitUntil(15_000) { call(token, "GET", "/chats/$chatId/invite-links").jsonObject["revoked"].toString().contains(linkId) }
        }
    }

    /** A channel of mine, made [ready] on the server, opened from the chat list into its info card; its id. */
    private fun openChannel(publicName: String? = null, ready: (String) -> Unit = {}): String {
        // publicName is spliced into the JSON only when given. For example, "abc" yields
        // {"name":"Daily","about":"News","publicName":"abc"}, and null yields the same object
        // without publicName. ready runs with the new id before the UI looks for the row, so
        // members or admins it adds are already on the server.
        val id = call(token, "POST", "/chats/channel",
            """{"name":"Daily","about":"News"${publicName?.let { ",\"publicName\":\"$it\"" } ?: ""}}""").str("id").also(ready)
        waitTag("chats.row.$id")
        compose.onNodeWithTag("chats.row.$id").performClick()
        // The channel's title opens its info card, which is recognised by the channel.edit tag.
        openFromTitle("channel.edit")
        return id
    }

    /** A new channel of mine, its edit page, then its [row]. */
    private fun openChannelEdit(row: String, ready: (String) -> Unit = {}): String = openChannel(ready = ready).also {
        // Goes from the info card to the edit page and then to the given row, returning the
        // channel id from openChannel.
        compose.onNodeWithTag("channel.edit").performClick()
        tapTag(row)
    }

    /**
     * Waits for the tag, scrolls it into view when it sits in a scrollable container, then clicks
     * it.
     */
    private fun tapTag(tag: String) {
        waitTag(tag)
        compose.onNodeWithTag(tag).reveal().performClick()
    }

    /** Scrolls [this] into view where it sits in a scrolling list. */
    private fun SemanticsNodeInteraction.reveal() = apply { runCatching { performScrollTo() } }

    /**
     * Clicks the first node whose text equals the value and ignores any later nodes with the same
     * text.
     */
    private fun tapText(value: String) {
        waitText(value)
        compose.onAllNodes(hasText(value)).onFirst().reveal().performClick()
    }

    /**
     * Renames the channel through the edit page's name field and confirms the new name on the
     * server.
     */
    @Test fun theChannelCardOpensItsEditPageWhichRenamesIt() {
        Shell.launch().use {
            val id = openChannel()
            compose.onNodeWithTag("channel.edit").performClick()
            waitTag("edit.name")
            compose.onNodeWithTag("edit.name").performTextReplacement("Weekly")
            tapTag("edit.done")
            compose.waitUntil(15_000) { call(token, "GET", "/chats/$id").str("name") == "Weekly" }
        }
    }

    @Test fun theChannelTypeRefusesATakenNameAndBecomesPublicUnderAFreeOne() {
        // Both names get the nanosecond clock modulo 100,000,000 as a suffix so that runs against
        // one server rarely clash. For example, a clock reading of 123456789012 gives pub56789012.
        val name = "pub${System.nanoTime() % 100_000_000}"
        val taken = "taken${System.nanoTime() % 100_000_000}"
        // Another user claims the taken public name first, so the availability check has something
        // to refuse.
        call(TestServer.register(TestServer.unique("owner")).first, "POST", "/chats/channel", """{"name":"Theirs","publicName":"$taken"}""")
        Shell.launch().use {
            val id = openChannelEdit("edit.row.type")
            tapTag("type.public")
            waitTag("type.name")
            compose.onNodeWithTag("type.name").performTextInput(taken)
            waitText(text(R.string.chcode_name_taken))
            compose.onNodeWithTag("type.done").assertIsNotEnabled()
            compose.onNodeWithTag("type.name").performTextReplacement(name)
            waitText(text(R.string.newgroup_name_available))
            tapTag("type.done")
            // The new public name is confirmed in channel-settings, matched as raw JSON text.
            compose.waitUntil(15_000) { call(token, "GET", "/chats/$id/channel-settings").toString().contains(name) }
        }
    }

    /**
     * Three users join the channel and two are made admins through the API. The card must count 3
     * admins and 1 subscriber, and the admins page must list every admin with me as owner.
     */
    @Test fun theAdminsPageListsEveryAdminWithMeAsOwner() {
        val peer = TestServer.unique("admin")
        val (_, peerId) = TestServer.register(peer)
        val (_, otherId) = TestServer.register(TestServer.unique("admin"))
        val (_, subscriberId) = TestServer.register(TestServer.unique("sub"))
        Shell.launch().use {
            openChannel { id ->
                call(token, "POST", "/chats/$id/members", """{"userIds":["$peerId","$otherId","$subscriberId"]}""")
                call(token, "POST", "/chats/$id/admins/$peerId")
                call(token, "POST", "/chats/$id/admins/$otherId")
            }
            // The card counts me as owner and the two others as admins, and only the member left as a subscriber.
            waitFor(hasTestTag("channel.row.admins") and hasText("3"), "3 admins")
            // Quantity 1 with format argument 1 gives the singular phrase the card is expected to
            // show.
            val oneSubscriber = Shell.app.resources.getQuantityString(R.plurals.plural_subscribers, 1, 1)
            waitFor(hasTestTag("channel.subscribers.count") and hasText(oneSubscriber), oneSubscriber)
            compose.onNodeWithTag("channel.edit").performClick()
            tapTag("edit.row.admins")
            waitText(peer)
            waitTag("channel.admins.owner")
            // Three admin rows in all, matching the card's count, and exactly one of them is
            // marked as me.
            compose.onAllNodes(hasTestTag("channel.admins.person")).assertCountEquals(3)
            compose.onAllNodes(hasTestTag("channel.admins.you")).assertCountEquals(1)
            // Every admin is listed, so none is left to count.
            compose.onNodeWithTag("channel.admins.more").assertDoesNotExist()
        }
    }

    /**
     * The statistics page is reached from the card's more menu and counts as loaded once the
     * people label shows.
     */
    @Test fun theStatisticsPageLoadsFromTheMoreMenu() {
        Shell.launch().use {
            openChannel()
            tapTag("channel.action.more")
            tapTag("more.stats")
            waitText(text(R.string.chstats_people))
        }
    }

    /**
     * Flips the reactions switch from its starting state and saves. The raw chat JSON must then
     * hold reactionsEnabled false.
     */
    @Test fun reactionsCanBeTurnedOffForAChannel() {
        Shell.launch().use {
            val id = openChannelEdit("edit.row.reactions")
            tapTag("chreact.enabled")
            tapTag("chreact.save")
            compose.waitUntil(15_000) { call(token, "GET", "/chats/$id").toString().contains("\"reactionsEnabled\":false") }
        }
    }

    /**
     * Another user owns a public channel. Searching its public name from the chat list, previewing
     * it and subscribing must add me to its members, which is checked with the owner's token.
     */
    @Test fun aPublicChannelFoundInSearchIsPreviewedAndSubscribed() {
        val (owner, _) = TestServer.register(TestServer.unique("owner"))
        val name = "look${System.nanoTime() % 100_000_000}"
        val id = call(owner, "POST", "/chats/channel", """{"name":"Open news","publicName":"$name"}""").str("id")
        Shell.launch().use {
            waitTag("chats.search")
            compose.onNodeWithTag("chats.search").performTextInput(name)
            tapTag("search.channel.$name")
            tapTag("preview.subscribe")
            compose.waitUntil(15_000) { myId in memberIds(call(owner, "GET", "/chats/$id").jsonObject) }
        }
    }

    /**
     * With join-by-request on, two users ask to join through an invite code. The test opens the
     * request list the way a join_requests notification intent does, approves one and declines the
     * other. The wait ends only when the approved user is a member, the declined one is not, and
     * neither id remains among the pending requests.
     */
    @Test fun joinRequestsFromTheirPushAreApprovedAndDeclined() {
        val (_, peerId) = TestServer.register(TestServer.unique("peer"))
        val chatId = group(token, "Closed", peerId)
        call(token, "PATCH", "/chats/$chatId/access", """{"joinByRequest":true}""")
        val code = call(token, "POST", "/chats/$chatId/invite-links").str("code")
        val (aToken, aId) = TestServer.register(TestServer.unique("asker"))
        val (bToken, bId) = TestServer.register(TestServer.unique("other"))
        call(aToken, "POST", "/invite/$code/request")
        call(bToken, "POST", "/invite/$code/request")
        val push = Intent(Shell.app, MainActivity::class.java)
            .putExtra("chatId", chatId).putExtra("kind", "join_requests")
        Shell.launch(push).use {
            waitTag("requests.approve.$aId")
            compose.onNodeWithTag("requests.approve.$aId").performClick()
            waitTag("requests.decline.$bId")
            compose.onNodeWithTag("requests.decline.$bId").performClick()
            compose.waitUntil(15_000) {
                val members = memberIds(call(token, "GET", "/chats/$chatId").jsonObject)
                aId in members && bId !in members &&
                    call(token, "GET", "/chats/$chatId/join-requests").toString().let { !it.contains(aId) && !it.contains(bId) }
            }
        }
    }

    /**
     * A join deep link with a live code shows the group's name and joins me. A second launch with
     * an unknown code must show the dead-invite title.
     */
    @Test fun anInviteLinkJoinsTheGroupAndADeadOneSaysSo() {
        val (owner, _) = TestServer.register(TestServer.unique("owner"))
        // No members are passed, so joinToString gives an empty string and the request carries
        // "memberIds":[].
        val chatId = group(owner, "Open door")
        val code = call(owner, "POST", "/chats/$chatId/invite-links").str("code")
        Shell.launch(Intent(Intent.ACTION_VIEW, Uri.parse("vortex://join/$code"), Shell.app, MainActivity::class.java)).use {
            waitTag("invite.join")
            waitText("Open door")
            compose.onNodeWithTag("invite.join").performClick()
            compose.waitUntil(15_000) { myId in memberIds(call(owner, "GET", "/chats/$chatId").jsonObject) }
        }
        Shell.launch(Intent(Intent.ACTION_VIEW, Uri.parse("vortex://join/nosuchcode"), Shell.app, MainActivity::class.java)).use {
            waitText(text(R.string.invite_dead_title))
        }
    }

    @Test fun aMemberWithoutAdminRightsIsSentBackFromTheRequestList() {
        val (owner, _) = TestServer.register(TestServer.unique("owner"))
        val chatId = group(owner, "Not mine", myId)
        val push = Intent(Shell.app, MainActivity::class.java)
            .putExtra("chatId", chatId).putExtra("kind", "join_requests")
        Shell.launch(push).use {
            // The server refuses the list to a plain member; the screen leaves with its answer.
            waitText(ServerText.translate(Shell.app, "Нужны права администратора"))
            compose.waitUntilDoesNotExist(hasTestTag("requests.screen"), 15_000)
        }
    }

    /**
     * The about text News from openChannel and the public name after a slash must show on the
     * card. The substring match allows any text before the slash.
     */
    @Test fun theChannelCardShowsItsSubscribersAboutAndLinkRow() {
        Shell.launch().use {
            val name = "card${System.nanoTime() % 100_000_000}"
            openChannel(name)
            waitTag("channel.subscribers.count")
            waitText("News")
            // Matching "/name" as a substring finds the link row whatever host text precedes it.
            waitFor(hasText("/$name", substring = true), name)
        }
    }

    /**
     * First mutes a channel forever from its sound tile and checks isMuted on the server. Then, in
     * a second launch, it sends a message in a channel marked silent and checks that the server
     * stored it as silent.
     */
    @Test fun theChannelSoundTileMutesItAndASilentPostReachesTheServerSo() {
        Shell.launch().use {
            val id = openChannel()
            tapTag("channel.action.sound")
            tapTag("sound.muteForever")
            compose.waitUntil(15_000) { call(token, "GET", "/chats/$id").toString().contains("\"isMuted\":true") }
        }
        // The second channel is made after the first activity has been closed by use.
        val id = call(token, "POST", "/chats/channel", """{"name":"Quiet"}""").str("id")
        // Marks the channel as silent in the channel_silent preferences before the launch; commit
        // writes synchronously, so the value is stored before the next line runs.
        Shell.app.getSharedPreferences("channel_silent", 0).edit().putStringSet("silent", setOf(id)).commit()
        Shell.launch(Intent(Shell.app, MainActivity::class.java).putExtra("chatId", id)).use {
            waitTag("composer.input")
            Shell.online()
            compose.onNodeWithTag("composer.input").performTextInput("hush")
            compose.onNodeWithTag("composer.send").performClick()
            // Both the sent text and a silent true flag must appear in the messages JSON.
            compose.waitUntil(15_000) { call(token, "GET", "/chats/$id/messages").toString().let { it.contains("hush") && it.contains("\"silent\":true") } }
        }
    }

    @Config(qualifiers = "en")
    @Test fun groupSettingsSetTheAutoDeletePeriodOnTheServer() {
        val chatId = group(token, "Fading", TestServer.register(TestServer.unique("peer")).second)
        openGroupSettings(chatId).use {
            tapText(text(R.string.group_autodelete_title))
            tapText(text(R.string.group_autodelete_week))
            compose.onNode(hasText(text(R.string.group_autodelete_confirm_action)) and hasAnyAncestor(isDialog())).performClick()
            // One week is 7 × 86,400 = 604,800 seconds, the value the week option must store.
            compose.waitUntil(15_000) { call(token, "GET", "/chats/$chatId").toString().contains("\"autoDeleteSeconds\":604800") }
        }
    }

    @Test fun anInviteLinksNameAndLimitAreEditedAndSaved() {
        val (_, peerId) = TestServer.register(TestServer.unique("peer"))
        val chatId = group(token, "Edited", peerId)
        // The link is made through the API under the name Old, so its id is known before the UI is
        // opened.
        val linkId = call(token, "POST", "/chats/$chatId/invite-links", """{"name":"Old"}""").str("id")
        Shell.launch().use {
            openSettings(chatId)
            tapText(text(R.string.group_links_group))
            tapTag("links.row.$linkId")
            tapTag("link.more")
            tapTag("links.menu.edit")
            waitTag("links.edit")
            compose.onNodeWithTag("links.edit.name").performTextReplacement("New")
            type("links.edit.limit", "5")
            compose.onNodeWithTag("links.edit.save").performClick()
            // Both the quoted new name and maxUses 5 must appear in that link's JSON.
            compose.waitUntil(15_000) { call(token, "GET", "/chats/$chatId/invite-links/$linkId").toString().let { it.contains("\"New\"") && it.contains("\"maxUses\":5") } }
        }
    }
}
