/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). Feature caps, call history (from the call messages of personal chats), ICE
 * servers with coturn-REST credentials, reports, diagnostics and the app version.
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.*
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object MiscRoutes {
    val reports = mutableListOf<JsonObject>()
    /** Crash reports received, oldest first. */
    val crashes = mutableListOf<JsonObject>()
    /** Call reports received, oldest first, each with its sender's id. */
    val callReports = mutableListOf<JsonObject>()
    /** What GET /app/version answers: the APK link (or none), the latest and the minimum build. */
    var version = j("latest" to 24, "minimum" to 1)
    private const val TURN_SECRET = "stub-turn-secret"

    private fun callMessages(me: User) = Store.chatsOf(me).filter { it.type == "personal" }.flatMap { Store.visible(it, me) }.filter { it.type == "call" }

    fun install() = with(Routes) {
        get("/public/config") { _ ->
            j("caps" to listOf("phone1", "channels2", "names1", "invites2", "joinreq1", "protect1", "stickers2", "react1", "posts4", "media2"))
        }
        get("/calls") { c -> callRecords(c.me) }
        get("/calls/history") { c -> callRecords(c.me) }
        delete("/calls/history") { c -> callMessages(c.me).forEach { it.hiddenFor += c.me.id }; OK }
        delete("/calls/:id") { c ->
            val m = Store.messages[c.p("id")]?.takeIf { it.type == "call" && c.me.id in (Store.chats[it.chatId]?.members ?: emptyMap<String, Member>()) } ?: notFound("Звонок не найден")
            m.hiddenFor += c.me.id; OK
        }
        get("/calls/ice-servers") { c ->
            val host = c.req.getHeader("Host")?.substringBeforeLast(':') ?: "127.0.0.1"
            val username = "${System.currentTimeMillis() / 1000 + 86400}:${c.me.id}"
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(TURN_SECRET.toByteArray(), "HmacSHA1")) }
            val credential = Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray()))
            j("iceServers" to listOf(j("urls" to listOf("stun:$host:3478")), j("urls" to listOf("turn:$host:3478?transport=udp", "turn:$host:3478?transport=tcp"), "username" to username, "credential" to credential)))
        }
        post("/safety/report") { c ->
            reports += JsonObject(c.body + j("reporterId" to c.me.id, "at" to now()))
            Log.info("report from ${c.me.username}: ${c.body}")
            OK
        }
        post("/diagnostics/crash") { c -> crashes += c.body; Log.info("crash report: ${c.body.str("name")}: ${c.body.str("reason")}"); OK }
        post("/diagnostics/call") { c -> callReports += JsonObject(c.body + j("userId" to c.me.id)); Log.info("call report: ${c.body}"); OK }
        post("/diagnostics/trace") { c -> c.me; Log.info("trace ${c.body.str("tag")}: ${c.body.str("text")}"); OK }
        get("/app/version") { _ -> version }
    }

    private fun callRecords(me: User) = callMessages(me).sortedByDescending { it.createdAt }.map { m ->
        val chat = Store.chats[m.chatId]!!
        val peer = chat.members.keys.firstOrNull { it != me.id }?.let { Store.users[it] }
        j("id" to m.id, "chatId" to m.chatId, "createdAt" to m.createdAt, "senderId" to m.senderId, "content" to m.content, "peer" to peer?.presence(me))
    }
}
