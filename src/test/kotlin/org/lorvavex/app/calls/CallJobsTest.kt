package org.lorvavex.app.calls

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.telecom.TelecomManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import io.socket.client.IO
import kotlinx.coroutines.launch
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.Shell
import org.lorvavex.app.push.PushService
import org.lorvavex.app.testing.TestServer
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The call jobs (JOBS.md 106, 108–111) from the components Android starts, against the server
 * replacement; the other party is a plain Socket.IO client of a second user.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class CallJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var myId: String
    private lateinit var myToken: String
    private lateinit var peer: Peer
    private lateinit var peerName: String
    private val calls get() = Shell.app.container.calls

    /** The other user: its socket, and the events it receives. */
    private class Peer(token: String, val id: String) {
        val events = LinkedBlockingQueue<Pair<String, JSONObject>>()
        val socket: Socket = IO.socket(
            TestServer.url,
            IO.Options.builder().setTransports(arrayOf("websocket")).setAuth(mapOf("token" to token)).build(),
        ).apply {
            listOf(
                "call_incoming", "call_answered", "call_declined", "call_ended", "call_ringing", "call_keycheck", "call_camera",
                "group_call_user_joined", "group_call_user_left", "group_call_offer", "group_call_answer", "group_call_screen",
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
        Shell.signIn(Shell.name("me")).let { myToken = it.first; myId = it.second }
        peerName = TestServer.unique("peer")
        val (token, id) = TestServer.register(peerName, displayName = "Peer Caller")
        peer = Peer(token, id)
        shadowOf(Shell.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        until("peer online") { peer.socket.connected() }
    }

    @After fun tearDown() { peer.socket.disconnect(); Shell.stop() }

    /** The peer's call is missed; the app starts, and the Calls tab calls the peer back. */
    private fun callBackAMissedCall(): ActivityScenario<org.lorvavex.app.MainActivity> {
        peer.emit("call_offer", "targetUserId" to myId, "callType" to "voice")
        peer.emit("call_end", "targetUserId" to myId)
        return Shell.launch().also {
            compose.onAllNodes(hasText("Calls")).onFirst().performClick()
            compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("calls.call.Peer Caller")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasTestTag("calls.call.Peer Caller")).performClick()
        }
    }

    /** 106, 108 and 114: a missed call shows in the Calls tab; calling back rings the peer, who answers; both see the same key emoji; hang up. */
    @Test fun callBackFromTheCallsTabThenHangUp() {
        callBackAMissedCall().use {
            val incoming = peer.await("call_incoming")
            assertEquals(myId, incoming.getString("from"))
            assertTrue(incoming.getJSONObject("offer").getString("sdp").contains("m=audio"))
            // The peer answers as the app's callee does: its key-check share rides on the answer.
            val callee = KeyCheckSession.callee()
            val kc = callee.answerKc(incoming.getJSONObject("offer").toString())!!
            peer.emit("call_answer", "answer" to JSONObject(CallKeyCheck.withKc(sdp("answer").toString(), kc)))
            assertTrue(callee.onReveal(peer.await("call_keycheck").getString("n")))
            peer.emit("call_keycheck", "v" to 1, "ok" to true)
            until("call active") { calls.state.value is CallState.Active }
            callee.onConnected(sdp("answer").getString("sdp"), incoming.getJSONObject("offer").getString("sdp"))
            // 114: both sides show the same emoji.
            until("emoji") { calls.keyCheck.value is KeyCheckState.Ready }
            assertEquals(callee.state, calls.keyCheck.value)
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


    /** The incoming-call notification, once the app's fallback has put it up. */
    private fun incomingNotification(): android.app.Notification {
        val nm = shadowOf(Shell.app.getSystemService(NotificationManager::class.java))
        var n: android.app.Notification? = null
        until("incoming notification") {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            n = nm.allNotifications.firstOrNull { it.channelId == CallNotifications.CHANNEL_INCOMING }
            n != null
        }
        return n!!
    }

    /** 110, 108 and 114: Answer on the call notification opens the call window and answers; same key emoji; mute, speaker, hang up. */
    @Test fun answerFromTheNotificationMuteSpeakerHangUp() {
        lateinit var answer: Intent
        // A phone with an earpiece and a loudspeaker.
        shadowOf(Shell.app.getSystemService(AudioManager::class.java)).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
        )
        // The peer calls as the app's caller does, with its key-check commitment on the offer.
        val caller = KeyCheckSession.caller()
        val offer = JSONObject(CallKeyCheck.withKc(sdp("offer").toString(), caller.offerKc()))
        Shell.launch().use {
            Shell.online()
            peer.emit("call_offer", "targetUserId" to myId, "callType" to "voice", "offer" to offer)
            until("ringing") { calls.state.value is CallState.Incoming }
            val n = incomingNotification()
            assertNotNull(n.fullScreenIntent)
            answer = shadowOf(n.actions.first { it.title == "Answer" }.actionIntent).savedIntent
        }
        ActivityScenario.launch<CallActivity>(answer).use {
            val answered = peer.await("call_answered").getJSONObject("answer")
            assertTrue(answered.getString("sdp").startsWith("v=0"))
            // 114 on the answering side: reveal, the app's ok, and the same emoji.
            peer.emit("call_keycheck", "v" to 1, "n" to caller.onAnswer(answered.toString())!!)
            assertTrue(peer.await("call_keycheck").getBoolean("ok"))
            caller.onAck()
            caller.onConnected(offer.getString("sdp"), answered.getString("sdp"))
            until("emoji") { calls.keyCheck.value is KeyCheckState.Ready }
            assertEquals(caller.state, calls.keyCheck.value)
            compose.onNode(hasContentDescription("Mute microphone")).performClick()
            until("muted") { calls.media.muted.value }
            compose.onNode(hasContentDescription("Turn speaker on")).performClick()
            until("speaker") { calls.media.audio.speakerOn.value }
            compose.onNode(hasContentDescription("Hang up")).performClick()
            peer.await("call_ended")
            until("call over") { calls.state.value !is CallState.Active }
        }
    }

    /** 110: Decline on the call notification goes through CallActionReceiver to the caller. */
    @Test fun declineFromTheNotification() {
        Shell.launch().use {
            Shell.online()
            peer.emit("call_offer", "targetUserId" to myId, "callType" to "video", "offer" to sdp("offer"))
            until("ringing") { calls.state.value is CallState.Incoming }
            incomingNotification().actions.first { it.title == "Decline" }.actionIntent.send()
            ShadowLooper.idleMainLooper()
            peer.await("call_declined")
            until("call over") { calls.state.value !is CallState.Incoming }
        }
    }

    /** Calls from two chats are missed in a row: a tap on each missed-call notification opens its own chat. */
    @Test fun twoMissedCallsEachOpenTheirOwnChat() {
        val (t2, id2) = TestServer.register(TestServer.unique("other"), displayName = "Other Caller")
        val other = Peer(t2, id2)
        Shell.launch().use {
            Shell.online()
            until("online") { other.socket.connected() }
            for (caller in listOf(peer, other)) {
                caller.emit("call_offer", "targetUserId" to myId, "callType" to "voice", "offer" to sdp("offer"))
                until("ringing") { calls.state.value is CallState.Incoming }
                caller.emit("call_end", "targetUserId" to myId)
                until("idle") { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); calls.state.value is CallState.Idle }
            }
            val missed = shadowOf(Shell.app.getSystemService(NotificationManager::class.java)).allNotifications
                .filter { it.channelId == CallNotifications.CHANNEL_MISSED }
            assertEquals(2, missed.mapNotNull { shadowOf(it.contentIntent).savedIntent.getStringExtra("chatId") }.toSet().size)
        }
        other.socket.disconnect()
    }

    /** 112, 113 and 116: join a group call from the chat's call bar, see the other participant's tile, mute, share the screen, minimise and expand, leave. */
    @Test fun joinAndLeaveAGroupCall() {
        val token = TestServer.register(TestServer.unique("host"), displayName = "Host").first
        val chat = Shell.api(token, "POST", "/chats/group", """{"name":"Team","memberIds":["$myId","${peer.id}"]}""")
        val chatId = chat["id"].toString().trim('"')
        Shell.launch(Intent(Shell.app, org.lorvavex.app.MainActivity::class.java).putExtra("chatId", chatId)).use {
            Shell.online()
            compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("chat.feed")).fetchSemanticsNodes().isNotEmpty() }
            // The peer starts the call while this chat is open.
            peer.emit("group_call_join", "chatId" to chatId, "callType" to "voice")
            compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("chat.groupcall.bar")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasTestTag("chat.groupcall.bar")).performClick()
            assertEquals(myId, peer.await("group_call_user_joined").getString("userId"))
            // The newcomer offers to those already in the call; the peer answers with its own description.
            val offer = peer.await("group_call_offer")
            peer.emit("group_call_answer", "chatId" to chatId, "targetUserId" to myId, "answer" to sdp("answer"))
            assertTrue(offer.getJSONObject("offer").getString("sdp").startsWith("v=0"))
            compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("groupcall.tile." + peer.id)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasContentDescription("Mute microphone")).performClick()
            compose.waitUntil(5_000) { Shell.app.container.groupCalls.media.muted.value }
            // 113: share the screen; the system's consent says yes, the share service starts and the peer hears.
            compose.onNode(hasTestTag("groupcall.screen")).performClick()
            lateinit var main: android.app.Activity
            it.onActivity { a -> main = a }
            compose.waitUntil(5_000) { shadowOf(main).peekNextStartedActivityForResult() != null }
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent())
            compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); shadowOf(Shell.app).peekNextStartedService() != null }
            val share = generateSequence { shadowOf(Shell.app).nextStartedService }.first { s -> s.component?.className == ScreenShareService::class.java.name }
            Robolectric.buildService(ScreenShareService::class.java, share).create().startCommand(0, 1)
            assertTrue(peer.await("group_call_screen").getBoolean("on"))
            // 116: minimised, the call lives on in the mini bar; a tap brings it back.
            compose.onNode(hasTestTag("groupcall.minimize")).performClick()
            compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("call.minibar")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasTestTag("call.minibar")).performClick()
            compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("groupcall.leave")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasTestTag("groupcall.leave")).performClick()
            assertEquals(myId, peer.await("group_call_user_left").getString("userId"))
        }
    }

    /** 106: the Calls tab lists a missed and a made call; Missed shows only the first; a favourite shows under Favourites; clear empties the list. */
    @Test fun callsTabFiltersFavouriteAndClear() {
        // A missed call from the peer, and a call I made (my own socket) to another user, who answers.
        peer.emit("call_offer", "targetUserId" to myId, "callType" to "voice")
        peer.emit("call_end", "targetUserId" to myId)
        val (t2, id2) = TestServer.register(TestServer.unique("other"), displayName = "Other Friend")
        val other = Peer(t2, id2)
        val me = Peer(myToken, myId)
        until("online") { other.socket.connected() && me.socket.connected() }
        me.emit("call_offer", "targetUserId" to id2, "callType" to "voice")
        other.await("call_incoming")
        other.emit("call_answer", "answer" to sdp("answer"))
        me.emit("call_end", "targetUserId" to id2)
        other.await("call_ended")
        me.socket.disconnect(); other.socket.disconnect()
        fun row(name: String) = compose.onAllNodes(hasTestTag("calls.menu.$name")).fetchSemanticsNodes().isNotEmpty()
        // The filter bar lays itself out several ways to pick the one that fits; any copy works.
        fun filter(title: String) = compose.onAllNodes(hasText(title) and hasAnyAncestor(hasTestTag("calls.filter"))).onFirst().performClick()
        Shell.launch().use {
            compose.onAllNodes(hasText("Calls")).onFirst().performClick()
            compose.waitUntil(15_000) { row("Peer Caller") && row("Other Friend") }
            filter("Missed")
            compose.waitUntil(5_000) { !row("Other Friend") }
            assertTrue(row("Peer Caller"))
            filter("All")
            compose.waitUntil(5_000) { row("Other Friend") }
            compose.onNode(hasTestTag("calls.menu.Other Friend")).performClick()
            compose.onNode(hasText("Add to favourites")).performClick()
            filter("Favourites")
            compose.waitUntil(5_000) { !row("Peer Caller") }
            assertTrue(row("Other Friend"))
            filter("All")
            compose.waitUntil(5_000) { row("Peer Caller") }
            compose.onNode(hasTestTag("calls.clear")).performScrollTo().performClick()
            compose.onNode(hasText("Clear")).performClick()
            compose.waitUntil(15_000) { !row("Peer Caller") && !row("Other Friend") }
        }
    }

    /** 107 and 108: the new-call picker finds the peer by name and calls; the peer is in another call, so it ends busy. */
    @Test fun newCallPickerCallsABusyPeer() {
        val third = Peer(TestServer.register(TestServer.unique("third")).first, "")
        until("third online") { third.socket.connected() }
        third.emit("call_offer", "targetUserId" to peer.id, "callType" to "voice")
        peer.await("call_incoming")
        peer.emit("call_answer", "answer" to sdp("answer"))
        Shell.launch().use {
            Shell.online()
            compose.onAllNodes(hasText("Calls")).onFirst().performClick()
            compose.onNode(hasTestTag("calls.new")).performClick()
            compose.onNode(hasSetTextAction() and (hasTestTag("newcall.search") or hasAnyAncestor(hasTestTag("newcall.search"))))
                .performTextInput(peerName)
            compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("newcall.voice.$peerName")).fetchSemanticsNodes().isNotEmpty() }
            val seen = java.util.concurrent.CopyOnWriteArrayList<CallState>()
            val watch = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Unconfined).launch { calls.state.collect { seen += it } }
            compose.onNode(hasTestTag("newcall.voice.$peerName")).performSemanticsAction(SemanticsActions.OnClick)
            // The call is dialled once the sheet has closed.
            compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); seen.any { (it as? CallState.Ended)?.reason == org.lorvavex.app.R.string.call_end_busy } }
            watch.cancel()
        }
        third.socket.disconnect()
    }

    /** 109: the system's self-managed connection rings, answers (the foreground service goes up with Hang up) and ends the call. */
    @Test fun answerAndEndThroughTheSystemConnection() {
        Shell.online()
        val telecom = shadowOf(Shell.app.getSystemService(TelecomManager::class.java))
        telecom.setConnectionService(Robolectric.setupService(CallConnectionService::class.java))
        peer.emit("call_offer", "targetUserId" to myId, "callType" to "voice", "offer" to sdp("offer"))
        until("ringing") { calls.state.value is CallState.Incoming }
        val connection = telecom.allowIncomingCall(telecom.lastIncomingCall) as FalconConnection
        assertSame(connection, SystemCall.current)
        connection.onAnswer()
        peer.await("call_answered")
        val started = generateSequence { shadowOf(Shell.app).nextStartedService }.first { it.component?.className == CallForegroundService::class.java.name }
        val service = Robolectric.buildService(CallForegroundService::class.java, started).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("Hang up", n.actions.single().title)
        connection.onDisconnect()
        peer.await("call_ended")
        assertEquals(android.telecom.Connection.STATE_DISCONNECTED, connection.state)
    }

    /** Online, the peer offers a [type] call; it is answered on the call screen, which stays open for [then]. */
    private fun answerOnTheCallScreen(type: String, then: () -> Unit) {
        Shell.online()
        peer.emit("call_offer", "targetUserId" to myId, "callType" to type, "offer" to sdp("offer"))
        until("ringing") { calls.state.value is CallState.Incoming }
        ActivityScenario.launch(CallActivity::class.java).use {
            compose.onNode(hasContentDescription("Answer")).performClick()
            then()
        }
    }

    /** 108: a video call answered on the call screen; the camera switches to the back one and turns off (the peer hears); the peer hangs up. */
    @Test fun videoCallAnsweredOnTheCallScreenSwitchAndCameraOff() {
        val cameras = shadowOf(Shell.app.getSystemService(CameraManager::class.java))
        listOf(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK).forEachIndexed { i, facing ->
            cameras.addCamera("$i", ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
            })
        }
        answerOnTheCallScreen("video") {
            peer.await("call_answered")
            compose.waitUntil(15_000) { calls.media.cameraOn.value }
            assertTrue(calls.media.frontCamera.value)
            compose.onNode(hasContentDescription("Switch camera")).performClick()
            compose.waitUntil(5_000) { !calls.media.frontCamera.value }
            compose.onNode(hasContentDescription("Turn camera off")).performClick()
            // The peer hears the camera on (at connect), then off.
            while (peer.await("call_camera").getBoolean("on")) Unit
            peer.emit("call_end", "targetUserId" to myId)
            until("call over") { calls.state.value !is CallState.Connecting && calls.state.value !is CallState.Active }
        }
    }

    /** 116: minimising an answered call leaves for the app, which shows the mini bar; a tap opens the call window again. */
    @Test fun aMinimisedCallLivesInTheMiniBar() {
        answerOnTheCallScreen("voice") {
            peer.await("call_answered")
            compose.onNode(hasContentDescription("Minimise call")).performClick()
            until("minimised") { calls.minimized.value }
        }
        fun started(cls: Class<*>) = generateSequence { shadowOf(Shell.app).nextStartedActivity }.first { it.component?.className == cls.name }
        Shell.launch(started(org.lorvavex.app.MainActivity::class.java)).use {
            compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("call.minibar")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasTestTag("call.minibar")).performClick()
            until("expanded") { !calls.minimized.value }
            compose.waitForIdle()
            assertNotNull(started(CallActivity::class.java))
        }
        calls.hangUp()
        peer.await("call_ended")
    }

    /** 115: a call back from the Calls tab that the peer declines is reported to the server. */
    @Test fun aDeclinedCallIsReported() {
        fun reports() = (ClassLoader.getSystemClassLoader().loadClass("org.lorvavex.stubs.server.StubServer")
            .getMethod("callReports").invoke(null) as List<*>).map { JSONObject(it.toString()) }.filter { it.getString("userId") == myId }
        callBackAMissedCall().use {
            peer.await("call_incoming")
            peer.emit("call_decline")
            until("report") { reports().isNotEmpty() }
        }
        assertEquals("исх", reports().single().getString("direction"))
    }

    /** 116: the own camera's picture-in-picture window, dragged towards the bottom left, snaps there and the corner is kept. */
    @Test fun selfViewSnapsToTheCornerItIsDraggedTo() {
        shadowOf(Shell.app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        })
        answerOnTheCallScreen("video") {
            compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("call_self_view")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasTestTag("call_self_view")).performTouchInput { swipe(center, center + Offset(-2000f, 3000f), 400) }
            compose.waitForIdle()
            assertEquals(PipCorner.BottomLeft, PipCorners.load(Shell.app))
            calls.hangUp()
        }
    }
}
