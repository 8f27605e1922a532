package org.lorvavex.app.calls

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.Shell
import org.lorvavex.app.push.PushService
import org.lorvavex.app.testing.TestServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The call jobs (JOBS.md 106, 108–111) from the components Android starts, against the server
 * replacement; the other party is a plain Socket.IO client of a second user.
 */
@RunWith(AndroidJUnit4::class)
class CallJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var myId: String
    private lateinit var peer: Peer
    private val calls get() = Shell.app.container.calls

    /** The other user: its socket, and the events it receives. */
    private class Peer(token: String, val id: String) {
        val events = LinkedBlockingQueue<Pair<String, JSONObject>>()
        val socket: Socket = IO.socket(
            TestServer.url,
            IO.Options.builder().setTransports(arrayOf("websocket")).setAuth(mapOf("token" to token)).build(),
        ).apply {
            listOf(
                "call_incoming", "call_answered", "call_declined", "call_ended", "call_ringing",
                "group_call_user_joined", "group_call_user_left", "group_call_offer", "group_call_answer",
            ).forEach { e ->
                on(e) { args -> events.add(e to (args.firstOrNull() as? JSONObject ?: JSONObject())) }
            }
            connect()
        }

        fun await(event: String): JSONObject {
            val end = System.currentTimeMillis() + 15_000
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                val e = events.poll(100, TimeUnit.MILLISECONDS) ?: continue
                if (e.first == event) return e.second
            }
            throw AssertionError("no $event")
        }

        fun emit(event: String, vararg pairs: Pair<String, Any>) = socket.emit(event, JSONObject(mapOf(*pairs)))
    }

    private fun sdp(type: String) = JSONObject(mapOf("type" to type, "sdp" to
        "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=ice-ufrag:peer\r\n" +
        "a=fingerprint:sha-256 " + (0 until 32).joinToString(":") { "%02X".format(it) } + "\r\n"))

    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError(what)
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    @Before fun setUp() {
        Shell.pointAtServer()
        myId = Shell.signIn(Shell.name("me")).second
        val name = TestServer.unique("peer")
        val (token, id) = TestServer.register(name, displayName = "Peer Caller")
        peer = Peer(token, id)
        shadowOf(Shell.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        until("peer online") { peer.socket.connected() }
    }

    @After fun tearDown() { peer.socket.disconnect() }

    /** 106 and 108: a missed call shows in the Calls tab; calling back rings the peer, who answers; hang up. */
    @Test fun callBackFromTheCallsTabThenHangUp() {
        peer.emit("call_offer", "targetUserId" to myId, "callType" to "voice")
        peer.emit("call_end", "targetUserId" to myId)
        Shell.launch().use {
            compose.onAllNodes(hasText("Calls")).onFirst().performClick()
            compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("calls.call.Peer Caller")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasTestTag("calls.call.Peer Caller")).performClick()
            val incoming = peer.await("call_incoming")
            assertEquals(myId, incoming.getString("from"))
            assertTrue(incoming.getJSONObject("offer").getString("sdp").contains("m=audio"))
            peer.emit("call_answer", "answer" to sdp("answer"))
            until("call active") { calls.state.value is CallState.Active }
        }
        ActivityScenario.launch(CallActivity::class.java).use {
            compose.onNode(hasContentDescription("Hang up")).performClick()
            peer.await("call_ended")
            until("call over") { calls.state.value !is CallState.Active }
        }
    }

    /** 111: a call push wakes the socket; the server repeats the offer and the call rings. */
    @Test fun anIncomingCallFromAPush() {
        peer.emit("call_offer", "targetUserId" to myId, "callType" to "voice", "offer" to sdp("offer"))
        val push = RemoteMessage.Builder("app@fcm").setData(
            mapOf("type" to "call", "callId" to "c1", "callerId" to peer.id, "callerName" to "Peer Caller", "callType" to "voice"),
        ).build()
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(push)
        until("ringing") { calls.state.value is CallState.Incoming }
        assertEquals(peer.id, (calls.state.value as CallState.Incoming).peer.userId)
    }

}
