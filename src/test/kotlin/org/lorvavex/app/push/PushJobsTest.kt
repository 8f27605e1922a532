package org.lorvavex.app.push

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.Shell
import org.lorvavex.app.design.EnergySettings
import org.lorvavex.app.testing.TestServer
import org.lorvavex.app.ui.settings.NotificationKindId
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Job 137 as Android drives it: pushes handed to PushService, the socket's own notices while the
 * app is in the background, the background refresh worker, and FalconApp's socket sleep and wake.
 * (A call push handed on to the call service: CallJobsTest.anIncomingCallFromAPush.)
 */
@RunWith(AndroidJUnit4::class)
class PushJobsTest {
    private val app get() = Shell.app
    private lateinit var token: String
    private lateinit var myId: String

    @Before fun setUp() {
        Shell.pointAtServer()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Shell.signIn(Shell.name("push")).let { token = it.first; myId = it.second }
        // The process starts in the background (an earlier test's foregrounding is ended).
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        if (process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    @After fun tearDown() {
        EnergySettings.of(app).backgroundRefresh = true
        Shell.stop()
    }

    /** A new user's personal chat with me: (their token, chat id). */
    private fun peerChat(): Pair<String, String> {
        val (t, _) = TestServer.register(Shell.name("peer"))
        return t to Shell.api(t, "POST", "/chats/personal", """{"userId":"$myId"}""")["id"]!!.jsonPrimitive.content
    }

    private fun mute(chatId: String) = Shell.api(token, "PUT", "/chats/$chatId/mute", """{"seconds":-1}""")

    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(PushService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())

    /** The background refresh, run as WorkManager runs it. */
    private fun refresh(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<BackgroundRefreshWorker>(app).build().doWork() }

    private fun shown(tag: String) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.group == tag }

    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { what }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun devices(): List<*> = ClassLoader.getSystemClassLoader().loadClass("org.lorvavex.stubs.server.StubServer")
        .getMethod("devices", String::class.java).invoke(null, myId) as List<*>

    /** A message push shows on the channel it names; once the refreshed list has the chat muted, on the silent one. */
    @Test fun aMessagePushShowsOnItsChannelAndAMutedChatGoesSilent() {
        val chat = peerChat().second
        // The personal chats' channel for the sound set, as the server names it in the push.
        val channel = NotificationChannels.id(NotificationKindId.Personal, NotificationSettingsCache.cached(app).of(NotificationKindId.Personal).sound)
        push("type" to "message", "chatId" to chat, "title" to "Peer", "body" to "hello", "channel" to channel)
        val first = shown(chat)!!
        assertEquals("Peer", first.extras.getString("android.title"))
        assertEquals(channel, first.channelId)
        mute(chat)
        assertEquals(ListenableWorker.Result.success(), refresh())
        push("type" to "message", "chatId" to chat, "title" to "Peer", "body" to "again", "channel" to channel)
        assertEquals(Notifications.CHANNEL_MESSAGES_SILENT, shown(chat)!!.channelId)
    }

    /** Two comment pushes for different posts, with no chat id: a tap on each opens its own post. */
    @Test fun commentPushesForTwoPostsEachOpenTheirOwnPost() {
        push("type" to "comment", "postId" to "post-a", "title" to "A", "body" to "first")
        push("type" to "comment", "postId" to "post-b", "title" to "B", "body" to "second")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        for (post in listOf("post-a", "post-b")) {
            val tap = nm.getNotification(Notifications.tagFor(null, post), 0)!!.contentIntent
            assertEquals(post, shadowOf(tap).savedIntent.getStringExtra(Notifications.EXTRA_POST_ID))
        }
    }

    /** The refresh fills the chat cache, and not while the energy setting keeps it off. */
    @Test fun theBackgroundRefreshFollowsTheEnergySetting() {
        val chat = peerChat().second
        EnergySettings.of(app).backgroundRefresh = false
        assertEquals(ListenableWorker.Result.success(), refresh())
        assertTrue(runBlocking { app.container.cache.loadChats() }.isEmpty())
        EnergySettings.of(app).backgroundRefresh = true
        refresh()
        assertEquals(listOf(chat), runBlocking { app.container.cache.loadChats() }.map { it.id })
    }

    /** A socket message while no screen shows raises a notice, except in a muted chat. */
    @Test fun aSocketMessageInTheBackgroundNotifiesUnlessMuted() {
        val (quiet, quietChat) = peerChat()
        val (loud, loudChat) = peerChat()
        mute(quietChat)
        refresh()
        Shell.online()
        Shell.api(quiet, "POST", "/chats/$quietChat/messages", """{"text":"psst"}""")
        Shell.api(loud, "POST", "/chats/$loudChat/messages", """{"text":"hey"}""")
        until("notice for the loud chat") { shown(loudChat) != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(500)
        assertNull(shown(quietChat))
    }

    /** The token Firebase hands the service goes to the server, and is taken back on sign-out. */
    @Test fun aPushTokenIsRegisteredAndReleasedOnSignOut() {
        // No token from Firebase here: registration gives up quietly.
        runBlocking { app.container.pushTokens.registerIfPossible() }
        assertTrue(devices().isEmpty())
        @Suppress("DEPRECATION")
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-$myId")
        until("registered") { devices() == listOf("fcm-$myId") }
        app.container.signOut()
        until("released") { devices().isEmpty() }
    }

    /** In the background the socket closes after its delay; back in front it connects again. */
    @Test fun theSocketSleepsInTheBackgroundAndWakesOnReturn() {
        Shell.online()
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertTrue(app.container.socket.connected.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        until("asleep") { !app.container.socket.connected.value }
        Shell.online()
    }
}
