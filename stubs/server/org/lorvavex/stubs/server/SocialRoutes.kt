/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). Friends and friend requests, contact matching and contact cards, privacy rules,
 * synced preferences (with versions and 409 conflicts), devices for push.
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.*
import java.security.MessageDigest

class FriendRequest(val id: String, val fromId: String, val toId: String) {
    var status = "pending"
    val createdAt = now()
    fun json(viewer: User) = j("id" to id, "status" to status, "createdAt" to createdAt,
        "user" to Store.users[if (viewer.id == fromId) toId else fromId]?.presence(viewer), "friend" to Store.users[toId]?.presence(viewer))
}

object Friends {
    val requests = mutableListOf<FriendRequest>()

    fun request(me: User, to: User): FriendRequest {
        if (to.id == me.id) bad("self", "Нельзя добавить себя")
        if (to.id in me.friends) fail(409, "already_friends", "Уже в друзьях")
        requests.firstOrNull { it.status == "pending" && it.fromId == to.id && it.toId == me.id }?.let { accept(me, it); return it }
        requests.firstOrNull { it.status == "pending" && it.fromId == me.id && it.toId == to.id }?.let { return it }
        val r = FriendRequest(newId("fr"), me.id, to.id).also { requests += it }
        Hub.toUser(to.id, "friend_request_received", j("from" to j("id" to me.id), "userId" to me.id, "requestId" to r.id))
        return r
    }

    fun accept(me: User, r: FriendRequest) {
        if (r.toId != me.id || r.status != "pending") notFound("Заявка не найдена")
        r.status = "accepted"
        me.friends += r.fromId; Store.users[r.fromId]?.friends?.add(me.id)
        Hub.toUser(r.fromId, "friend_request_accepted", j("from" to j("id" to me.id), "userId" to me.id))
    }

    fun remove(me: User, otherId: String) {
        me.friends -= otherId; Store.users[otherId]?.friends?.remove(me.id)
        requests.removeAll { (it.fromId == me.id && it.toId == otherId) || (it.fromId == otherId && it.toId == me.id) }
        Hub.toUser(otherId, "friend_removed", j("from" to j("id" to me.id), "userId" to me.id))
    }

    /** The socket variants: friend_request / friend_accepted / friend_removed {friendId}. */
    fun bySocket(me: User, friendId: String, event: String) {
        val other = Store.users[friendId] ?: return
        when (event) {
            "friend_request" -> request(me, other)
            "friend_accepted" -> requests.firstOrNull { it.status == "pending" && it.fromId == other.id && it.toId == me.id }?.let { accept(me, it) }
            "friend_removed" -> remove(me, other.id)
        }
    }
}

object Privacy {
    val KEYS = listOf("phone", "phoneSearch", "lastSeen", "readTime", "photo", "bio", "birthday", "forwards", "calls", "p2p", "voice", "messages", "invites")
    private fun default(key: String) = j("value" to if (key == "phone") "contacts" else "everybody")
    fun rule(u: User, key: String): JsonObject = u.privacy[key] ?: default(key)

    /** Whether [owner]'s rule [key] lets [viewer] in: value, then the always/never lists. */
    fun allows(owner: User, viewer: User, key: String): Boolean {
        if (owner.id == viewer.id) return true
        val r = rule(owner, key)
        if (viewer.id in r.strings("never")) return false
        if (viewer.id in r.strings("always")) return true
        return when (r.str("value")) {
            "nobody" -> false
            "contacts" -> viewer.id in owner.friends || Store.chatsOf(owner).any { it.type == "personal" && viewer.id in it.members }
            else -> true
        }
    }
}

object SocialRoutes {
    class Pref(var value: JsonElement, var version: Int, var updatedAt: String)
    private val prefs = HashMap<String, LinkedHashMap<String, Pref>>()
    /** Push tokens registered by devices: token → owner's user id. */
    val devices = HashMap<String, String>()
    private fun prefsOf(u: User) = prefs.getOrPut(u.id) { LinkedHashMap() }
    private fun pj(k: String, p: Pref) = j("key" to k, "value" to p.value, "version" to p.version, "updatedAt" to p.updatedAt)

    fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    fun install() = with(Routes) {
        get("/friends") { c -> c.me.friends.mapNotNull { Store.users[it]?.presence(c.me) } }
        get("/friends/requests") { c -> Friends.requests.filter { it.status == "pending" && it.toId == c.me.id }.map { it.json(c.me) } }
        get("/friends/requests/outgoing") { c -> Friends.requests.filter { it.status == "pending" && it.fromId == c.me.id }.map { it.json(c.me) } }
        post("/friends/requests") { c -> Friends.request(c.me, Store.user(c.body.str("userId") ?: c.body.str("friendId") ?: "")).json(c.me) }
        post("/friends/requests/:id/accept") { c -> Friends.accept(c.me, Friends.requests.firstOrNull { it.id == c.p("id") } ?: notFound("Заявка не найдена")); OK }
        post("/friends/requests/:id/decline") { c ->
            val r = Friends.requests.firstOrNull { it.id == c.p("id") && it.toId == c.me.id } ?: notFound("Заявка не найдена")
            r.status = "declined"; OK
        }
        delete("/friends/:userId") { c -> Friends.remove(c.me, c.p("userId")); OK }

        post("/contacts/match") { c ->
            val hashes = c.body.strings("hashes").map { it.lowercase() }.toSet()
            Store.users.values.filter { u ->
                u.id != c.me.id && u.phone != null && sha256(u.phone!!) in hashes && Privacy.allows(u, c.me, "phoneSearch")
            }.map { u -> j("id" to u.id, "username" to u.username, "displayName" to u.displayName, "avatar" to u.props.str("avatar"), "phoneHash" to sha256(u.phone!!),
                "isOnline" to Hub.isOnline(u.id), "lastSeen" to u.lastSeen, "isVerified" to u.props["isVerified"], "nameColor" to u.props["nameColor"]) }
        }
        get("/contacts/cards") { c -> c.me.contactCards.values.toList() }
        put("/contacts/cards/:userId") { c ->
            val u = Store.user(c.p("userId"))
            val card = j("subjectId" to u.id, "nickname" to c.body.str("nickname"), "avatar" to c.body.str("avatar"), "updatedAt" to now())
            c.me.contactCards[u.id] = card; card
        }
        delete("/contacts/cards/:userId") { c -> c.me.contactCards.remove(c.p("userId")); OK }

        get("/privacy") { c -> JsonObject(Privacy.KEYS.associateWith { Privacy.rule(c.me, it) }) }
        get("/privacy/check") { c ->
            val other = Store.user(c.q("userId") ?: "")
            j("allowed" to (Privacy.allows(other, c.me, c.q("key") ?: "") && Privacy.allows(c.me, other, c.q("key") ?: "")))
        }
        put("/privacy/:key") { c ->
            val key = c.p("key")
            if (key !in Privacy.KEYS) bad("privacy_key", "Неизвестная настройка")
            val value = c.body.str("value")?.takeIf { it in setOf("everybody", "contacts", "nobody") } ?: bad("privacy_value", "Неверное значение")
            val rule = j("value" to value, "always" to c.body.strings("always"), "never" to c.body.strings("never"),
                "alwaysChats" to c.body.strings("alwaysChats"), "neverChats" to c.body.strings("neverChats"))
            c.me.privacy[key] = rule
            Hub.toUser(c.me.id, "privacy_changed", j("key" to key, "rule" to rule))
            rule
        }

        get("/preferences") { c -> j("items" to prefsOf(c.me).map { (k, p) -> pj(k, p) }) }
        put("/preferences/:key") { c ->
            val mine = prefsOf(c.me)
            val key = c.p("key")
            val cur = mine[key]
            val expected = c.body.int("version")
            if (cur != null && expected != null && expected != cur.version) fail(409, "version_conflict", "Настройки изменились на другом устройстве", "current" to pj(key, cur))
            val p = Pref(c.body["value"] ?: JsonObject(emptyMap()), (cur?.version ?: 0) + 1, now())
            mine[key] = p
            Hub.toUser(c.me.id, "settings_changed", j("key" to key, "value" to p.value, "version" to p.version))
            j("version" to p.version)
        }

        post("/devices") { c ->
            val token = c.body.str("token")?.takeIf { it.isNotBlank() } ?: fail(400, "bad_request", "Нет токена")
            devices[token] = c.me.id
            Log.info("push device registered for ${c.me.username}: ${c.body.str("platform")}"); OK
        }
        delete("/devices/:token") { c -> if (devices[c.p("token")] == c.me.id) devices.remove(c.p("token")); OK }
    }
}
