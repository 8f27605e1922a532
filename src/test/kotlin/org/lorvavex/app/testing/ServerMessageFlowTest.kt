/*
 * Talks to TestServer directly, without the app. REST calls through OkHttp create the chat, and
 * socket.io clients over websocket carry the real-time events. Each client pushes the events it
 * listens for into a blocking queue as name and payload pairs. The next function drains that queue
 * up to the wanted name, so tests read events in arrival order and skip the rest. Reconnection is
 * off, so a refused socket shows up at once instead of retrying.
 */
package org.lorvavex.app.testing

import io.socket.client.IO
import io.socket.client.Socket
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The real-time message flow every chat job rests on, through the server replacement: a sent message is
 * echoed to the sender with its clientId and reaches the other member; a read reaches the sender; a bad
 * socket token is refused.
 */
class ServerMessageFlowTest {
    private val http = OkHttpClient()

    private fun post(path: String, token: String, body: String): JSONObject {
        // Paths are joined under /api and sent with the bearer token. The body is read and closed
        // inside use, and an empty or non-JSON reply throws.
        val req = Request.Builder().url("${TestServer.url}/api$path").header("Authorization", "Bearer $token")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        return http.newCall(req).execute().use { JSONObject(it.body!!.string()) }
    }

    private fun connect(token: String, events: LinkedBlockingQueue<Pair<String, JSONObject>>, vararg names: String): Socket {
        val opts = IO.Options.builder().setTransports(arrayOf("websocket")).setReconnection(false)
            .setAuth(mapOf("token" to token, "platform" to "android")).build()
        val s = IO.socket(TestServer.url, opts)
        // Connect and connect-error both feed this queue, so the wait ends on the first outcome. A
        // null after ten seconds also fails the assert.
        val connected = LinkedBlockingQueue<Boolean>()
        s.on(Socket.EVENT_CONNECT) { connected.add(true) }
        s.on(Socket.EVENT_CONNECT_ERROR) { connected.add(false) }
        // args[0] is cast to JSONObject, so each event listened for must carry an object as its
        // first argument.
        names.forEach { n -> s.on(n) { args -> events.add(n to (args[0] as JSONObject)) } }
        s.connect()
        assertEquals(true, connected.poll(10, TimeUnit.SECONDS))
        return s
    }

    private fun LinkedBlockingQueue<Pair<String, JSONObject>>.next(name: String): JSONObject {
        while (true) {
            // Events with other names are discarded, not put back, so a later wait cannot see
            // them. The ten-second limit restarts after each skipped event.
            val (n, d) = poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $name")
            if (n == name) return d
        }
    }

    @Test
    fun messageIsEchoedWithClientIdAndDeliveredThenRead() {
        val (ta, ida) = TestServer.register(TestServer.unique("alice"))
        val (tb, idb) = TestServer.register(TestServer.unique("bob"))
        val chatId = post("/chats/personal", ta, """{"userId":"$idb"}""").getString("id")
        val ea = LinkedBlockingQueue<Pair<String, JSONObject>>()
        val eb = LinkedBlockingQueue<Pair<String, JSONObject>>()
        // The sender listens for new_message too, because its own message comes back to it
        // carrying the clientId it sent.
        val a = connect(ta, ea, "new_message", "messages_read")
        val b = connect(tb, eb, "new_message")
        try {
            a.emit("send_message", JSONObject(mapOf("chatId" to chatId, "type" to "text", "content" to "hi", "clientId" to "a-1")))
            val echo = ea.next("new_message")
            assertEquals("a-1", echo.getString("clientId"))
            assertEquals(ida, echo.getString("senderId"))
            val got = eb.next("new_message")
            assertEquals("hi", got.getString("content"))
            // Marks the message read by the id the server assigned, taken from the received copy.
            b.emit("read_messages", JSONObject(mapOf("chatId" to chatId, "messageIds" to org.json.JSONArray(listOf(got.getString("id"))))))
            assertEquals(idb, ea.next("messages_read").getString("userId"))
        } finally {
            // Both sockets disconnect even when an assertion fails, so no connection is left open
            // for later tests.
            a.disconnect(); b.disconnect()
        }
    }

    @Test
    fun socketWithUnknownTokenIsRefused() {
        val opts = IO.Options.builder().setTransports(arrayOf("websocket")).setReconnection(false).setAuth(mapOf("token" to "nope")).build()
        val s = IO.socket(TestServer.url, opts)
        val result = LinkedBlockingQueue<String>()
        s.on(Socket.EVENT_CONNECT) { result.add("connected") }
        s.on(Socket.EVENT_CONNECT_ERROR) { result.add("refused") }
        s.connect()
        // Comparing with == also fails on the null a timeout returns, as well as on a successful
        // connect.
        assertTrue(result.poll(10, TimeUnit.SECONDS) == "refused")
        s.disconnect()
    }
}
