/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). The state, all in memory: users, sessions, chats with their members, messages, and
 * how each renders to the DTOs of PROTOCOL.md's appendix for a given viewer. Every access holds the
 * Store lock (the HTTP dispatcher and the socket handlers take it).
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.*
import java.util.UUID

class User(val id: String, var username: String, var displayName: String, var password: String?) {
    val props = LinkedHashMap<String, JsonElement>()
    val createdAt = now()
    var lastSeen: String? = null
    var totpSecret: String? = null
    var totpEnabled = false
    var recoveryCodes = mutableListOf<String>()
    var kind = "user"
    var botOf: Bot? = null
    val blocked = LinkedHashSet<String>()
    val friends = LinkedHashSet<String>()
    val closeFriends = mutableListOf<String>()
    val privacy = LinkedHashMap<String, JsonObject>()
    val prefs = LinkedHashMap<String, JsonObject>()
    var folders: JsonArray = JsonArray(emptyList())
    var chatsSettings: JsonObject = JsonObject(emptyMap())
    val contactCards = LinkedHashMap<String, JsonObject>()
    var phone: String? get() = props.str("phone"); set(v) { if (v == null) props.remove("phone") else props["phone"] = JsonPrimitive(v) }

    /** The fields everyone may see; [viewer]'s view follows this user's privacy rules (lastSeen, photo). */
    private fun shared(viewer: User? = null): Map<String, JsonElement> {
        val seen = viewer == null || Privacy.allows(this, viewer, "lastSeen")
        val photo = viewer == null || Privacy.allows(this, viewer, "photo")
        return props.filterKeys { it in PUBLIC_KEYS && (photo || it !in PHOTO_KEYS) } + mapOf(
            "id" to JsonPrimitive(id), "username" to JsonPrimitive(username), "displayName" to JsonPrimitive(displayName),
            "isOnline" to JsonPrimitive(seen && Hub.isOnline(id)), "kind" to JsonPrimitive(kind),
        ) + listOfNotNull(lastSeen?.takeIf { seen }?.let { "lastSeen" to JsonPrimitive(it) }, botOf?.let { "bot" to it.accountBot() }).toMap()
    }

    /** User: the full profile; the owner also sees the private fields. */
    fun full(viewer: User? = this): JsonObject {
        val m = LinkedHashMap(shared(viewer?.takeIf { it.id != id }))
        m["createdAt"] = JsonPrimitive(createdAt)
        if (viewer?.id == id) {
            m.putAll(props)
            m["hasPassword"] = JsonPrimitive(password != null)
            m["totpEnabled"] = JsonPrimitive(totpEnabled)
        } else {
            props.filterKeys { it in PROFILE_KEYS && (viewer == null || Privacy.allows(this, viewer, if (it == "bio") "bio" else "birthday")) }.let(m::putAll)
        }
        return JsonObject(m)
    }

    /** UserPresence. */
    fun presence(viewer: User? = null): JsonObject = JsonObject(shared(viewer) + listOfNotNull(
        viewer?.let { v -> if (id in v.friends) "friendshipId" to JsonPrimitive("fr-" + listOf(id, v.id).sorted().joinToString("-")) else null },
    ).toMap() + ("presenceChecked" to JsonPrimitive(true)))

    /** UserBasic (and MessageSender). */
    fun basic(): JsonObject = JsonObject(shared().filterKeys { it in BASIC_KEYS })

    companion object {
        val PUBLIC_KEYS = setOf("avatar", "isVerified", "nameColor", "avatarVideo", "publicAvatar")
        val PHOTO_KEYS = setOf("avatar", "avatarVideo")
        val PROFILE_KEYS = setOf("bio", "birthday", "birthdayVisibility")
        val BASIC_KEYS = setOf("id", "username", "displayName", "avatar", "isVerified", "kind", "bot", "nameColor")
    }
}

fun Map<String, JsonElement>.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

class Session(val id: String, val token: String, val user: User, val device: String?, val platform: String?, val appVersion: String?) {
    val createdAt = now()
    var lastActiveAt = now()
    var limitedUntil: String? = null
    var phoneLogin = false
    fun json(current: Boolean) = j(
        "id" to id, "device" to device, "platform" to platform, "appVersion" to appVersion, "createdAt" to createdAt,
        "lastActiveAt" to lastActiveAt, "current" to current, "phoneLogin" to phoneLogin, "limitedUntil" to limitedUntil,
    )
}

class Member(val userId: String, var role: String = "member") {
    val id = newId("m")
    var isOwner = false
    var isPinned = false
    var isMuted = false
    var mutedUntil: String? = null
    var isArchived = false
    var clearedAt: String? = null
    var theme: String? = null
    /** A personal chat the member deleted from their list; it comes back with the next message. */
    var hidden = false
    val joinedAt = now()
}

class Chat(val id: String, val type: String) {
    val props = LinkedHashMap<String, JsonElement>()
    val members = LinkedHashMap<String, Member>()
    val pinned = mutableListOf<String>()
    val createdAt = now()
    var ownerId: String? = null
    var deleted = false
    val invites = mutableListOf<Invite>()
    val joinRequests = LinkedHashMap<String, JoinRequest>()
    val bots = LinkedHashMap<String, JsonObject>()
    val groupCall = LinkedHashSet<String>()
    var name: String? get() = props.str("name"); set(v) { props["name"] = toJson(v) }

    fun member(uid: String) = members[uid]
    fun isAdmin(uid: String) = members[uid]?.let { it.role == "admin" || it.isOwner } == true
    fun requireMember(uid: String): Member = members[uid] ?: forbidden("Вы не участник этого чата")
    fun requireAdmin(uid: String) { requireMember(uid); if (!isAdmin(uid)) forbidden("Нужны права администратора") }
    /** A channel's subscribers: the members that are neither owner nor admin. */
    fun subscribers() = members.keys.count { !isAdmin(it) }
    fun canPost(uid: String) = type != "channel" && props.str("postPolicy") != "admins" || isAdmin(uid)

    fun add(uid: String, role: String = "member"): Member = members.getOrPut(uid) { Member(uid, role) }

    fun memberJson(m: Member, viewer: User?) = j(
        "id" to m.id, "userId" to m.userId, "role" to m.role, "isOwner" to m.isOwner, "isPinned" to m.isPinned,
        "isMuted" to m.isMuted, "mutedUntil" to m.mutedUntil, "isArchived" to m.isArchived, "clearedAt" to m.clearedAt,
        "theme" to m.theme, "user" to Store.users[m.userId]?.presence(viewer),
    )

    /** Chat as the viewer sees it: members, the last message, unread count and pins. */
    fun json(viewer: User): JsonObject {
        val mine = members[viewer.id]
        val visible = Store.visible(this, viewer)
        val m = LinkedHashMap<String, JsonElement>(props)
        m["id"] = JsonPrimitive(id); m["type"] = JsonPrimitive(type); m["createdAt"] = JsonPrimitive(createdAt)
        val shown = if (type == "channel" && !isAdmin(viewer.id)) members.values.filter { it.userId == viewer.id || it.isOwner } else members.values
        m["members"] = JsonArray(shown.map { memberJson(it, viewer) })
        m["messages"] = JsonArray(listOfNotNull(visible.lastOrNull()?.json(viewer)))
        m["unreadCount"] = JsonPrimitive(if (mine == null) 0 else visible.count { it.senderId != viewer.id && viewer.id !in it.readBy })
        m["pinnedMessages"] = JsonArray(pinned.mapNotNull { Store.messages[it] }.filter { !it.isDeleted }.map { j("id" to it.id, "message" to it.json(viewer)) })
        m["_count"] = j("members" to members.size)
        if (type == "channel") m["subscriberCount"] = JsonPrimitive(subscribers())
        if (bots.isNotEmpty()) m["bots"] = JsonArray(bots.values.toList())
        if (type == "personal") {
            members.keys.firstOrNull { it != viewer.id }?.let { Store.users[it] }?.botOf?.let { b -> m["bot"] = b.chatInfo(viewer) }
        }
        return JsonObject(m)
    }
}

class Invite(val id: String, val code: String, val creatorId: String, val primary: Boolean = false) {
    var name: String? = null
    var expiresAt: String? = null
    var maxUses: Int? = null
    var createsJoinRequest = false
    var revoked = false
    val joiners = mutableListOf<Pair<String, String>>() // userId to joinedAt
    val createdAt = now()
    fun alive() = !revoked && (expiresAt == null || expiresAt!! > now()) && (maxUses == null || joiners.size < maxUses!!)
    var revokedAt: String? = null
    fun person(uid: String) = Store.users[uid]?.let { j("id" to it.id, "displayName" to it.displayName, "username" to it.username, "avatar" to it.props.str("avatar"), "isBot" to (it.botOf != null)) }
    fun json(chat: Chat, viewer: User? = null): JsonObject {
        val mine = viewer?.id == creatorId
        val admin = viewer != null && chat.isAdmin(viewer.id)
        val owner = viewer?.id == chat.ownerId
        return j(
            "id" to id, "code" to code, "url" to "https://lorvavex.example/j/$code", "name" to name, "isPrimary" to primary,
            "createdAt" to createdAt, "expiresAt" to expiresAt, "maxUses" to maxUses, "uses" to joiners.size,
            "state" to if (revoked) "revoked" else if (alive()) "active" else if (maxUses != null && joiners.size >= maxUses!!) "limit" else "expired",
            "revokedAt" to revokedAt, "mine" to mine, "createdBy" to person(creatorId),
            "can" to j("edit" to ((mine || owner) && !revoked && !primary), "revoke" to ((mine || owner) && !revoked && !primary),
                "reset" to (primary && (mine || owner)), "delete" to ((mine || owner) && revoked), "joiners" to (mine || admin)),
            "createsJoinRequest" to createsJoinRequest,
            "pendingRequests" to chat.joinRequests.values.count { it.inviteId == id && it.status == "pending" },
        )
    }
}

class JoinRequest(val userId: String, val inviteId: String?) {
    var status = "pending"
    val requestedAt = now()
    fun json() = j("userId" to userId, "user" to Store.users[userId]?.presence(), "requestedAt" to requestedAt, "status" to status, "inviteId" to inviteId)
}

class Message(val id: String, val chatId: String, val senderId: String, var type: String, var content: String?) {
    val props = LinkedHashMap<String, JsonElement>()
    var createdAt = now()
    var updatedAt: String? = null
    var isEdited = false
    var isDeleted = false
    val hiddenFor = LinkedHashSet<String>()
    val reactions = mutableListOf<Triple<String, String, String>>() // id, emoji, userId
    val readAt = LinkedHashMap<String, String>() // reader -> when
    val readBy: Set<String> get() = readAt.keys
    val votes = LinkedHashMap<String, LinkedHashSet<String>>() // poll option id -> voters
    var pollClosed = false
    var threadParentId: String? = null

    fun json(viewer: User?): JsonObject {
        val m = LinkedHashMap<String, JsonElement>(props)
        m["id"] = JsonPrimitive(id); m["chatId"] = JsonPrimitive(chatId); m["senderId"] = JsonPrimitive(senderId)
        m["type"] = JsonPrimitive(type); content?.let { m["content"] = JsonPrimitive(it) }
        m["createdAt"] = JsonPrimitive(createdAt); updatedAt?.let { m["updatedAt"] = JsonPrimitive(it); m["editedAt"] = JsonPrimitive(it) }
        m["isEdited"] = JsonPrimitive(isEdited); m["isDeleted"] = JsonPrimitive(isDeleted)
        threadParentId?.let { m["threadParentId"] = JsonPrimitive(it) }
        Store.users[senderId]?.let { m["sender"] = it.basic() }
        props.str("replyToId")?.let { Store.messages[it] }?.let { r ->
            m["replyTo"] = j("id" to r.id, "content" to r.content, "quote" to props.str("quote"), "sender" to Store.users[r.senderId]?.basic())
        }
        props.str("forwardedFromId")?.let { Store.users[it] }?.let { m["forwardedFrom"] = it.basic() }
        m["reactions"] = JsonArray(reactions.map { j("id" to it.first, "emoji" to it.second, "userId" to it.third) })
        m["readBy"] = JsonArray(readBy.map { j("userId" to it) })
        m["_count"] = j("readBy" to readBy.size, "comments" to Store.comments(id).size)
        (props["poll"] as? JsonObject)?.let { m["poll"] = pollJson(it, viewer) }
        return JsonObject(m)
    }

    fun pollJson(poll: JsonObject = props["poll"] as JsonObject, viewer: User?): JsonObject {
        val anonymous = poll.bool("anonymous") == true
        val opts = poll.arr("options")?.map { it as JsonObject } ?: emptyList()
        return JsonObject(poll + mapOf("closed" to JsonPrimitive(pollClosed), "options" to JsonArray(opts.map { o ->
            val voters = votes[o.str("id")] ?: emptySet()
            JsonObject(o + mapOf("count" to JsonPrimitive(voters.size), "mine" to JsonPrimitive(viewer?.id in voters),
                "voters" to JsonArray(if (anonymous) emptyList() else voters.map { JsonPrimitive(it) })))
        })))
    }
}

object Store {
    val users = LinkedHashMap<String, User>()
    val sessions = LinkedHashMap<String, Session>() // by token
    val chats = LinkedHashMap<String, Chat>()
    val messages = LinkedHashMap<String, Message>()
    val chatMessages = LinkedHashMap<String, MutableList<Message>>()

    fun sessionFor(token: String?): Session? = token?.let { sessions[it] }?.also { it.lastActiveAt = now() }

    fun userByName(name: String): User? = users.values.firstOrNull { it.username.equals(name.removePrefix("@"), true) }
    fun user(id: String): User = users[id] ?: userByName(id) ?: notFound("Пользователь не найден")
    fun chat(id: String): Chat = chats[id]?.takeIf { !it.deleted } ?: notFound("Чат не найден")

    fun newUser(username: String, displayName: String, password: String?): User {
        if (userByName(username) != null) fail(409, "username_taken", "Имя пользователя занято")
        val u = User(newId("u"), username, displayName, password)
        users[u.id] = u
        return u
    }

    fun newSession(u: User, ctx: Ctx?): Session {
        val h = { n: String -> ctx?.req?.getHeader(n)?.let { java.net.URLDecoder.decode(it, "UTF-8") } }
        val s = Session(newId("sess"), UUID.randomUUID().toString(), u, h("X-Device"), h("X-Platform"), h("X-App-Version"))
        sessions[s.token] = s
        return s
    }

    fun auth(u: User, ctx: Ctx?) = j("token" to newSession(u, ctx).token, "user" to u.full())

    fun messagesOf(chatId: String) = chatMessages.getOrPut(chatId) { mutableListOf() }
    fun comments(postId: String) = messages.values.filter { it.threadParentId == postId && !it.isDeleted }

    /** The chat's history as the viewer sees it: no deleted, hidden, cleared or thread messages. */
    fun visible(chat: Chat, viewer: User): List<Message> {
        val cleared = chat.members[viewer.id]?.clearedAt
        val now = now()
        return messagesOf(chat.id).filter {
            !it.isDeleted && viewer.id !in it.hiddenFor && it.threadParentId == null && (cleared == null || it.createdAt > cleared) &&
                it.props.str("autoDeleteAt")?.let { at -> at > now } != false
        }
    }

    fun chatsOf(u: User) = chats.values.filter { !it.deleted && it.members[u.id]?.hidden == false }

    fun personal(a: User, b: User): Chat = chats.values.firstOrNull {
        !it.deleted && it.type == "personal" && it.members.keys == setOf(a.id, b.id)
    }?.also { it.members[a.id]?.hidden = false } ?: Chat(newId("c"), "personal").also { c -> chats[c.id] = c; c.add(a.id); c.add(b.id) }

    fun addMessage(m: Message): Message {
        messages[m.id] = m
        chats[m.chatId]?.members?.values?.forEach { it.hidden = false }
        messagesOf(m.chatId) += m
        return m
    }
}
