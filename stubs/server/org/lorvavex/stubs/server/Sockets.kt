/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). Socket.IO v4 over Engine.IO v4, websocket transport only (the app's client opens
 * websocket alone): the open/ping frames, the namespace connect with the auth {token,...}, events with
 * acks, and delivery by user (every socket of a user) and by chat (every member).
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.*
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.scheduleAtFixedRate

/** One connected socket: the user it speaks for and the chat/thread rooms it joined. */
class Conn(val ws: WebSocket, val sid: String) {
    @Volatile var userId: String? = null
    @Volatile var token: String? = null
    @Volatile var foreground = true
    val rooms: MutableSet<String> = ConcurrentHashMap.newKeySet()
    fun emit(event: String, data: Any?) {
        val arr = if (data == null) JsonArray(listOf(JsonPrimitive(event))) else JsonArray(listOf(JsonPrimitive(event), toJson(data)))
        ws.send("42$arr")
    }
}

object Hub {
    private val conns = ConcurrentHashMap<String, Conn>()
    private val timer = Timer("stub-server-ping", true).apply {
        scheduleAtFixedRate(PING_MS, PING_MS) { conns.values.forEach { it.ws.send("2") } }
    }

    fun socketsOf(userId: String): List<Conn> = conns.values.filter { it.userId == userId }
    fun isOnline(userId: String) = conns.values.any { it.userId == userId }

    fun toUser(userId: String, event: String, data: Any? = null) = socketsOf(userId).forEach { it.emit(event, data) }
    fun toUsers(ids: Collection<String>, event: String, data: Any? = null) = ids.toSet().forEach { toUser(it, event, data) }
    fun toChat(chat: Chat, event: String, data: Any? = null, except: String? = null) =
        toUsers(chat.members.keys.filter { it != except }, event, data)
    /** Sockets in a chat/thread room whose user is not among [heard] (e.g. non-members reading a public channel). */
    fun toWatchers(room: String, heard: Set<String>, event: String, dataFor: (User?) -> Any?) =
        conns.values.filter { room in it.rooms && it.userId !in heard }.forEach { it.emit(event, dataFor(Store.users[it.userId])) }

    /** Drops every socket of a user (sign-out everywhere, session closed). */
    fun kick(userId: String, token: String? = null) =
        conns.values.filter { it.userId == userId && (token == null || it.token == token) }.forEach { it.ws.close(1000, "bye") }

    val listener get() = object : WebSocketListener() {
        lateinit var conn: Conn
        override fun onOpen(webSocket: WebSocket, response: Response) {
            conn = Conn(webSocket, newId("s"))
            conns[conn.sid] = conn
            webSocket.send("0" + j("sid" to conn.sid, "upgrades" to emptyList<String>(), "pingInterval" to PING_MS, "pingTimeout" to 20000, "maxPayload" to 1000000))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            try { onPacket(conn, text) } catch (e: Exception) { Log.err("socket packet failed", e) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone() }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        private fun gone() {
            if (conns.remove(conn.sid) == null) return
            val uid = conn.userId ?: return
            synchronized(Store) { Events.disconnected(conn, uid) }
        }
    }

    private fun onPacket(c: Conn, text: String) {
        when {
            text == "3" || text == "2" -> if (text == "2") c.ws.send("3")
            text == "1" -> c.ws.close(1000, null)
            text.startsWith("40") -> {
                val auth = parseJson(text.substring(2).ifEmpty { "{}" }) as? JsonObject ?: JsonObject(emptyMap())
                val user = synchronized(Store) { Store.sessionFor(auth.str("token")) }
                if (user == null) { c.ws.send("44" + j("message" to "unauthorized", "data" to j("code" to "unauthorized"))); return }
                c.userId = user.user.id
                c.token = user.token
                c.ws.send("40" + j("sid" to c.sid))
                synchronized(Store) { Events.connected(c, user) }
            }
            text.startsWith("41") -> c.ws.close(1000, null)
            text.startsWith("42") -> {
                val rest = text.substring(2)
                val ackDigits = rest.takeWhile { it.isDigit() }
                val arr = parseJson(rest.substring(ackDigits.length)) as? JsonArray ?: return
                val event = (arr.firstOrNull() as? JsonPrimitive)?.content ?: return
                val data = arr.getOrNull(1)
                val uid = c.userId ?: return
                val ack: ((Any?) -> Unit)? = if (ackDigits.isEmpty()) null else { v -> c.ws.send("43$ackDigits" + JsonArray(listOf(toJson(v)))) }
                synchronized(Store) { Events.handle(c, uid, event, data, ack) }
            }
        }
    }

    const val PING_MS = 25000L
}
