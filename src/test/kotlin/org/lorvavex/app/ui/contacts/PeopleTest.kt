/*
 * Runs the contacts, friends, profile, QR, global search and phone-book flows of MainActivity
 * under Robolectric against the test server. start clears leftover banners, points Shell at the
 * server, grants notification permission and signs in a fresh user. The tests seed friends,
 * requests, verified phones or chats through the API, drive the UI by tags and resource texts,
 * then poll the server for the result. The phone-book tests register BookProvider under the
 * contacts authority, and its rows come from a static list set just before launch.
 */
package org.lorvavex.app.ui.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.R
import org.lorvavex.app.Shell
import org.lorvavex.app.testing.TestServer
import org.lorvavex.app.ui.common.InAppBanners
import org.lorvavex.app.ui.common.Notices
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The people jobs from MainActivity against the server replacement: contacts, phone book, invites, friends, profile, QR, search. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PeopleTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var token: String
    private lateinit var myId: String
    private lateinit var myName: String

    private fun text(id: Int) = Shell.app.getString(id)

    @Before fun start() {
        // The banner and notice holders outlive an earlier test's app in this JVM; a banner left
        // showing there lies over this app's top bar and takes its taps (contacts.back).
        InAppBanners.hide(); Notices.hide()
        Shell.pointAtServer()
        // POST_NOTIFICATIONS is granted through the application's shadow before any activity
        // starts.
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        myName = Shell.name("me")
        Shell.signIn(myName).let { token = it.first; myId = it.second }
    }

    @After fun end() = Shell.stop()

    /** A GET that answers a JSON list. */
    private fun list(path: String): JsonArray = Shell.call(token, "GET", path).jsonArray

    /**
     * Collects one string field, id by default, from each element of the JSON list at path; a
     * missing field throws.
     */
    private fun ids(path: String, field: String = "id") = list(path).map { it.jsonObject[field]!!.jsonPrimitive.content }

    /** A new user; with [friend] they and I are friends, else they asked me to be. */
    private fun peer(friend: Boolean): Pair<String, String> {
        val name = Shell.name("peer")
        val (t, id) = TestServer.register(name)
        val req = Shell.api(t, "POST", "/friends/requests", """{"userId":"$myId"}""")["id"]!!.jsonPrimitive.content
        if (friend) Shell.api(token, "POST", "/friends/requests/$req/accept")
        return name to id
    }

    /**
     * Waits up to 30 seconds for the tab bar, switches to Contacts, then waits for the contacts
     * title.
     */
    private fun contactsTab() {
        compose.waitUntilAtLeastOneExists(hasText(text(R.string.tab_contacts)), 30_000)
        compose.onNodeWithText(text(R.string.tab_contacts)).performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("contacts.title"), 10_000)
    }

    /**
     * True when my chat list holds a personal chat that has that user among its members. The tests
     * use it to prove that a tap opened or created the chat.
     */
    private fun personalChatWith(id: String) = list("/chats").any { c ->
        c.jsonObject["type"]!!.jsonPrimitive.content == "personal" &&
            c.jsonObject["members"]!!.jsonArray.any { it.jsonObject["userId"]!!.jsonPrimitive.content == id }
    }

    @Test fun aFriendIsListedAndATapOpensTheChat() {
        val (name, id) = peer(friend = true)
        Shell.launch().use {
            contactsTab()
            compose.waitUntilAtLeastOneExists(hasText(name), 20_000)
            compose.onNodeWithText(name).performClick()
            compose.waitUntil(10_000) { personalChatWith(id) }
        }
    }

    /** On the friends screen's tab [label], taps its one request's [action] once it shows. */
    private fun requestAction(label: Int, who: String, action: Int) {
        // Both the tab label and the person are matched inside friends.screen, so identical texts
        // elsewhere are ignored. The action button's tag embeds the localized action text.
        compose.onNode(hasText(text(label)) and hasAnyAncestor(hasTestTag("friends.screen"))).performClick()
        compose.waitUntilAtLeastOneExists(hasText(who) and hasAnyAncestor(hasTestTag("friends.screen")), 10_000)
        compose.waitUntilAtLeastOneExists(hasTestTag("friends.action.${text(action)}"), 10_000)
        compose.onNodeWithTag("friends.action.${text(action)}").performClick()
    }

    /**
     * Sets up two friends, one incoming request and one outgoing request. The test removes one
     * friend, accepts the incoming request and withdraws the outgoing one, confirming each on the
     * server before the next step.
     */
    @Test fun settingsFriendsRemovesAFriendAcceptsOneRequestAndWithdrawsTheOther() {
        val (gone, goneId) = peer(friend = true)
        val (kept, _) = peer(friend = true)
        val (asker, askerId) = peer(friend = false)
        val asked = Shell.name("asked")
        Shell.api(token, "POST", "/friends/requests", """{"userId":"${TestServer.register(asked).second}"}""")
        Shell.launch().use {
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.tab_settings)), 30_000)
            compose.onNodeWithText(text(R.string.tab_settings)).performClick()
            compose.waitUntilAtLeastOneExists(hasText(myName), 10_000)
            // Scrolls the settings list until the Friends row exists, since it may start below the
            // visible area.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text(R.string.settings_friends)))
            compose.onNodeWithText(text(R.string.settings_friends)).performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("friends.row.$kept"), 20_000)
            // The row's swipe action as TalkBack offers it: a swipe drawn here moves the row only after its release.
            compose.onNode(hasAnyChild(hasTestTag("friends.row.$gone")))
                .performCustomAccessibilityActionWithLabel(text(R.string.friends_remove_confirm))
            compose.waitUntilAtLeastOneExists(isDialog(), 10_000)
            compose.onNode(hasText(text(R.string.friends_remove_confirm)) and hasAnyAncestor(isDialog())).performClick()
            // Shell.waitOnServer polls with the compose rule until the removed friend's id is gone
            // from /friends.
            Shell.waitOnServer(compose) { goneId !in ids("/friends") }
            requestAction(R.string.friends_tab_incoming, asker, R.string.friends_accept)
            Shell.waitOnServer(compose) { askerId in ids("/friends") }
            requestAction(R.string.friends_tab_outgoing, asked, R.string.friends_withdraw)
            Shell.waitOnServer(compose) { list("/friends/requests/outgoing").isEmpty() }
        }
    }

    /** From the contacts tab, [name]'s profile through the row's long-press menu. */
    private fun openProfile(name: String) {
        // The long press opens the row's menu, and the profile is reached through its Profile
        // item.
        compose.onNodeWithText(name).performTouchInput { longClick() }
        compose.onNodeWithText(text(R.string.contacts_menu_profile)).performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("profile.name"), 20_000)
    }

    @Test fun aProfileOpensFromTheRowMenuAndUnfriends() {
        val (name, id) = peer(friend = true)
        Shell.launch().use {
            contactsTab()
            compose.waitUntilAtLeastOneExists(hasText(name), 20_000)
            openProfile(name)
            // For an existing friend, profile.friend ends the friendship, and the server must stop
            // listing the id.
            compose.onNodeWithTag("profile.friend").performClick()
            compose.waitUntil(10_000) { id !in ids("/friends") }
        }
    }

    @Test fun myQrCodeShowsMyAddress() {
        Shell.launch().use {
            contactsTab()
            compose.onNodeWithTag("contacts.add").performClick()
            compose.onNodeWithText(text(R.string.contacts_add_qr)).performClick()
            // The address shown is the social.example host followed by @ and my name.
            compose.waitUntilAtLeastOneExists(hasText("social.example/@$myName"), 20_000)
            compose.waitUntilAtLeastOneExists(hasTestTag("qr.share"), 5_000)
        }
    }

    @Test fun globalSearchFindsAPersonAndOpensTheChat() {
        val name = Shell.name("found")
        val (_, id) = TestServer.register(name)
        Shell.launch().use {
            // A nonsense query must first reach the empty state. Clearing it and typing the real
            // name must then list the person, and tapping the result must open a personal chat.
            compose.waitUntilAtLeastOneExists(hasTestTag("gsearch.open"), 30_000)
            compose.onNodeWithTag("gsearch.open").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("gsearch.field"), 10_000)
            compose.onNodeWithTag("gsearch.field").performTextInput("zzq-no-such-name")
            compose.waitUntilAtLeastOneExists(hasTestTag("gsearch.empty"), 20_000)
            compose.onNodeWithTag("gsearch.field").performTextClearance()
            compose.onNodeWithTag("gsearch.field").performTextInput(name)
            compose.waitUntilAtLeastOneExists(hasTestTag("gsearch.person.$name"), 20_000)
            compose.onNodeWithTag("gsearch.person.$name").performClick()
            compose.waitUntil(10_000) { personalChatWith(id) }
        }
    }

    /** A peer whose verified phone is [phone]: name and id. */
    private fun peerWithPhone(phone: String): Pair<String, String> {
        val name = Shell.name("book")
        val (t, id) = TestServer.register(name)
        // Verifies the phone through the API: start returns a requestId, and the SMS code for that
        // phone is read from TestServer.
        val req = Shell.api(t, "POST", "/users/me/phone/start", """{"phone":"$phone"}""")["requestId"]!!.jsonPrimitive.content
        Shell.api(t, "POST", "/users/me/phone/verify", """{"requestId":"$req","code":"${TestServer.smsCode(phone)}"}""")
        return name to id
    }

    /**
     * Builds +1555 followed by seven digits, taken from the nanosecond clock modulo 10,000,000 and
     * left-padded with zeros. For example, a remainder of 42 gives +15550000042.
     */
    private fun number() = "+1555" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0')

    @Test fun phoneBookContactsOnTheAppAreListedAndTheRestInvited() {
        val phone = number()
        val (name, _) = peerWithPhone(phone)
        // Pat Book carries the verified number, and Sam Stranger gets a separate fresh number.
        BookProvider.rows = listOf(arrayOf("1", "Pat Book", phone), arrayOf("2", "Sam Stranger", number()))
        // Registers BookProvider under the contacts authority, so the app's phone-book queries
        // read the rows set above. READ_CONTACTS is then granted.
        Robolectric.setupContentProvider(BookProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(Shell.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Shell.launch().use {
            contactsTab()
            compose.onNodeWithTag("contacts.registered").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("registered.row.$name"), 20_000)
            compose.onNodeWithTag("contacts.back").performClick()
            compose.onNodeWithTag("contacts.invite").performClick()
            compose.waitUntilAtLeastOneExists(hasText("Sam Stranger"), 20_000)
            compose.onNodeWithText(text(R.string.invite_button)).performClick()
            // The invite button must start a chooser intent, read back as the next activity
            // started on the application's shadow.
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(Shell.app).nextStartedActivity.action)
        }
    }

    @Test fun aPhoneBookContactOnTheAppOpensAChatFromNewChat() {
        val phone = number()
        val (name, id) = peerWithPhone(phone)
        BookProvider.rows = listOf(arrayOf("1", "Pat Book", phone))
        Robolectric.setupContentProvider(BookProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(Shell.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Shell.launch().use {
            compose.waitUntilAtLeastOneExists(hasTestTag("chats.new"), 30_000)
            compose.onNodeWithTag("chats.new").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("newchat.contact"), 10_000)
            compose.onNodeWithTag("newchat.contact").performClick()
            compose.waitUntilAtLeastOneExists(hasTestTag("book.user.$name"), 20_000)
            compose.onNodeWithTag("book.user.$name").performClick()
            compose.waitUntil(10_000) { personalChatWith(id) }
        }
    }

    @Test fun theProfileOpensTheContactCardWhereANameIsSaved() {
        val (name, id) = peer(friend = true)
        Shell.launch().use {
            contactsTab(); compose.waitUntilAtLeastOneExists(hasText(name), 20_000); openProfile(name)
            compose.onNodeWithTag("profile.card").performClick()
            // The card names them as the server does, from the route's name.
            compose.waitUntilAtLeastOneExists(hasText(Shell.app.getString(R.string.card_footer, name)), 10_000)
            // The card's only text field takes the nickname.
            compose.onNode(hasSetTextAction()).performTextInput("Best Pal")
            compose.onNodeWithText(text(R.string.action_save)).performClick()
            compose.waitUntil(10_000) {
                list("/contacts/cards").any { it.jsonObject["subjectId"]!!.jsonPrimitive.content == id &&
                    it.jsonObject["nickname"]?.jsonPrimitive?.content == "Best Pal" }
            }
        }
    }

    @Test fun theProfileMenuClearsThePersonalChat() {
        val (name, id) = peer(friend = true)
        // A personal chat with one message is made through the API, so clearing has something to
        // remove.
        val chat = Shell.api(token, "POST", "/chats/personal", """{"userId":"$id"}""")["id"]!!.jsonPrimitive.content
        Shell.api(token, "POST", "/chats/$chat/messages", """{"text":"to be cleared"}""")
        Shell.launch().use {
            contactsTab()
            compose.waitUntilAtLeastOneExists(hasText(name), 20_000)
            openProfile(name)
            compose.waitUntilAtLeastOneExists(hasTestTag("profile.sound"), 10_000)
            compose.onNodeWithTag("profile.more").performClick()
            compose.onNodeWithText(text(R.string.profile_clear_chat)).performClick()
            compose.onNodeWithText(text(R.string.action_ok)).performClick()
            // Cleared means the chat's message list on the server is empty.
            compose.waitUntil(10_000) { list("/chats/$chat/messages").isEmpty() }
        }
    }
}

/** The phone book as the contacts provider hands it out: contact id, display name, number. */
class BookProvider : ContentProvider() {
    /**
     * Rows shared by every provider instance. Each phone-book test sets them before registering
     * the provider, and they stay set for later tests in the same JVM.
     */
    companion object { var rows: List<Array<String>> = emptyList() }
    override fun onCreate() = true
    /**
     * Ignores the URI, selection and sort order, so every query returns all rows, under the
     * requested projection or the three default columns. Each row array must be as long as the
     * projection, or addRow throws.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection ?: arrayOf("contact_id", "display_name", "data1")).apply { rows.forEach { addRow(it) } }
    /**
     * Read-only: the MIME type is null, inserts return null and deletes and updates report 0 rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
