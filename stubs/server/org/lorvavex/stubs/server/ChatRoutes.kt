/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). Chats: the list, personal/favorites/group/channel creation, members and roles,
 * per-member state (mute, pin, archive, clear), settings (name, about, avatar, auto-delete, theme,
 * reactions, access, public name), folders, chat-list settings and drafts. Changes reach members by socket.
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.*

object ChatRoutes {
    /** Public names given up, lowercased, to the chat that had them (a lookup answers movedTo). */
    val formerNames = HashMap<String, String>()
    private val PUBLIC_NAME = Regex("[A-Za-z][A-Za-z0-9_]{4,31}")

    /** Tells every member the chat changed (chat_updated carries the changed fields). */
    fun changed(chat: Chat, event: String = "chat_updated") {
        val payload = if (event == "chat_updated") j(
            "chatId" to chat.id, "name" to chat.props.str("name"), "avatar" to chat.props.str("avatar"), "about" to chat.props.str("about"),
            "publicName" to chat.props.str("publicName"), "joinByRequest" to chat.props["joinByRequest"], "protectContent" to chat.props["protectContent"],
        ) else j("chatId" to chat.id, "id" to chat.id)
        Hub.toChat(chat, event, payload)
    }

    /**
     * A service message, sent to every member. Its `service` field is the JSON string the app parses:
     * {v:1, kind: created|title|photo|photo_removed|pinned, title?}; a pin points at the pinned message.
     */
    fun service(chat: Chat, actor: User, kind: String, title: String? = null, pinnedId: String? = null) {
        val m = Store.addMessage(Message(newId("msg"), chat.id, actor.id, "service", title))
        m.props["service"] = JsonPrimitive(j("v" to 1, "kind" to kind, "title" to title).toString())
        pinnedId?.let { m.props["replyToId"] = JsonPrimitive(it) }
        chat.members.keys.forEach { Hub.toUser(it, "new_message", m.json(Store.users[it])) }
    }

    /** A user just added to a chat learns of it through its latest message (the app then reloads its list). */
    fun greet(chat: Chat, uid: String) {
        val u = Store.users[uid] ?: return
        Store.visible(chat, u).lastOrNull()?.let { Hub.toUser(uid, "new_message", it.json(u)) }
    }

    fun createGroupLike(me: User, type: String, name: String?, memberIds: List<String>, about: String? = null, publicName: String? = null): Chat {
        if (name.isNullOrBlank()) bad("name_required", "Укажите название")
        publicName?.let { checkName(it, null) }
        val chat = Chat(newId("c"), type)
        chat.name = name.trim()
        about?.let { chat.props["about"] = JsonPrimitive(it) }
        publicName?.let { chat.props["publicName"] = JsonPrimitive(it) }
        if (type == "channel") chat.props["postPolicy"] = JsonPrimitive("admins")
        chat.ownerId = me.id
        chat.add(me.id, "admin").isOwner = true
        memberIds.filter { it != me.id }.mapNotNull { Store.users[it] }.filter { Privacy.allows(it, me, "invites") }.forEach { chat.add(it.id) }
        Store.chats[chat.id] = chat
        InviteRoutes.primary(chat, me.id)
        service(chat, me, "created")
        return chat
    }

    /** Throws the protocol's refusal when a public name is malformed or taken (by a chat or a user). */
    fun checkName(name: String, exceptChat: String?) {
        if (!PUBLIC_NAME.matches(name)) fail(400, "name_invalid", "Имя: 5–32 латинские буквы, цифры или _, начиная с буквы")
        if (Store.chats.values.any { !it.deleted && it.id != exceptChat && it.props.str("publicName").equals(name, true) } || Store.userByName(name) != null)
            fail(409, "name_taken", "Это имя занято")
    }

    fun channelSettings(chat: Chat, me: User): JsonObject {
        val pn = chat.props.str("publicName")
        val main = chat.invites.firstOrNull { it.primary && !it.revoked }
        return j("chatId" to chat.id, "isOwner" to (chat.ownerId == me.id), "publicName" to pn, "publicUrl" to pn?.let { "https://lorvavex.example/$it" },
            "about" to chat.props.str("about"), "canChangeType" to (chat.ownerId == me.id), "renamesLeft" to 3,
            "mainInvite" to main?.let { j("id" to it.id, "code" to it.code, "url" to "https://lorvavex.example/j/${it.code}", "uses" to it.joiners.size) },
            "names" to true)
    }

    private fun mute(m: Member, seconds: Long) {
        m.isMuted = seconds != 0L
        m.mutedUntil = if (seconds > 0) isoIn(seconds) else null
    }

    fun install() = with(Routes) {
        get("/chats") { c -> Store.chatsOf(c.me).sortedByDescending { Store.visible(it, c.me).lastOrNull()?.createdAt ?: it.createdAt }.map { it.json(c.me) } }
        post("/chats/personal") { c ->
            val other = Store.user(c.body.str("userId") ?: bad("user_required", "Не указан пользователь"))
            if (other.id == c.me.id) return@post favorites(c.me).json(c.me)
            Store.personal(c.me, other).json(c.me)
        }
        post("/chats/favorites") { c -> favorites(c.me).json(c.me) }
        post("/chats/group") { c -> createGroupLike(c.me, "group", c.body.str("name"), c.body.strings("memberIds")).json(c.me) }
        post("/chats/channel") { c ->
            createGroupLike(c.me, "channel", c.body.str("name") ?: c.body.str("title"), c.body.strings("memberIds"),
                c.body.str("about") ?: c.body.str("description"), c.body.str("publicName")?.takeIf { it.isNotBlank() }).json(c.me)
        }
        post("/chats/unmute-all") { c ->
            val muted = Store.chatsOf(c.me).mapNotNull { it.members[c.me.id] }.filter { it.isMuted }
            muted.forEach { mute(it, 0) }
            Hub.toUser(c.me.id, "chats_unmuted")
            j("count" to muted.size)
        }
        get("/chats/:id") { c ->
            val chat = Store.chat(c.p("id"))
            if (c.me.id !in chat.members && chat.props.str("publicName") == null) forbidden("Вы не участник этого чата")
            chat.json(c.me)
        }
        put("/chats/:id") { c ->
            val chat = Store.chat(c.p("id"))
            if (chat.type == "personal") forbidden()
            chat.requireAdmin(c.me.id)
            c.body.str("name")?.let {
                if (it.isBlank()) bad("name_required", "Укажите название")
                if (it.trim() != chat.name) { chat.name = it.trim(); service(chat, c.me, "title", chat.name) }
            }
            if (c.body.has("about")) c.body.str("about").let { if (it.isNullOrEmpty()) chat.props.remove("about") else chat.props["about"] = JsonPrimitive(it) }
            changed(chat)
            chat.json(c.me)
        }
        delete("/chats/:id") { c -> deleteChat(c.me, Store.chat(c.p("id"))); OK }
        post("/chats/:id/delete-channel") { c -> deleteChat(c.me, Store.chat(c.p("id"))); OK }
        post("/chats/:id/members") { c ->
            val chat = Store.chat(c.p("id"))
            chat.requireMember(c.me.id)
            if (chat.type == "personal") forbidden()
            if (chat.type == "channel") chat.requireAdmin(c.me.id)
            val added = (c.body.strings("userIds") + c.body.strings("memberIds")).mapNotNull { Store.users[it] }.filter { it.id !in chat.members && Privacy.allows(it, c.me, "invites") }
            added.forEach { chat.add(it.id) }
            added.forEach { greet(chat, it.id) }
            changed(chat)
            chat.json(c.me)
        }
        delete("/chats/:id/members/:userId") { c ->
            val chat = Store.chat(c.p("id"))
            chat.requireAdmin(c.me.id)
            val uid = c.p("userId")
            if (uid == chat.ownerId) forbidden("Нельзя удалить владельца")
            chat.members.remove(uid) ?: notFound("Участник не найден")
            Hub.toUser(uid, "removed_from_chat", j("chatId" to chat.id, "reason" to "removed"))
            changed(chat)
            OK
        }
        put("/chats/:id/members/:userId/role") { c -> setRole(c, c.body.str("role") ?: "member") }
        post("/chats/:id/admins/:userId") { c -> setRole(c, "admin") }
        delete("/chats/:id/admins/:userId") { c -> setRole(c, "member") }
        post("/chats/:id/leave") { c ->
            val chat = Store.chat(c.p("id"))
            chat.requireMember(c.me.id)
            if (chat.type == "personal" || chat.type == "favorites") {
                // A personal chat stays the pair's: it leaves this member's list, cleared, until the next message.
                chat.members[c.me.id]!!.apply { clearedAt = now(); isArchived = false; isPinned = false; hidden = true }
            } else {
                chat.members.remove(c.me.id)
                if (chat.ownerId == c.me.id) {
                    val heir = chat.members.values.firstOrNull { it.role == "admin" } ?: chat.members.values.firstOrNull()
                    if (heir == null) chat.deleted = true else { heir.role = "admin"; heir.isOwner = true; chat.ownerId = heir.userId }
                }
                if (!chat.deleted) changed(chat)
            }
            Hub.toUser(c.me.id, "chat_deleted", j("chatId" to chat.id, "reason" to "left"))
            OK
        }
        post("/chats/:id/clear") { c ->
            val chat = Store.chat(c.p("id"))
            chat.requireMember(c.me.id).clearedAt = now()
            OK
        }
        put("/chats/:id/mute") { c ->
            val m = Store.chat(c.p("id")).requireMember(c.me.id)
            mute(m, c.body.long("seconds") ?: c.body.long("duration") ?: -1)
            Hub.toUser(c.me.id, "chat_muted", j("chatId" to c.p("id"), "isMuted" to m.isMuted, "mutedUntil" to m.mutedUntil))
            j("isMuted" to m.isMuted, "mutedUntil" to m.mutedUntil)
        }
        post("/chats/:id/pin") { c ->
            val m = Store.chat(c.p("id")).requireMember(c.me.id)
            m.isPinned = !m.isPinned
            j("isPinned" to m.isPinned)
        }
        post("/chats/:id/archive") { c ->
            val m = Store.chat(c.p("id")).requireMember(c.me.id)
            m.isArchived = !m.isArchived
            j("isArchived" to m.isArchived, "archived" to m.isArchived)
        }
        put("/chats/:id/auto-delete") { c ->
            val chat = Store.chat(c.p("id"))
            if (chat.type == "personal") chat.requireMember(c.me.id) else chat.requireAdmin(c.me.id)
            val s = c.body.int("seconds")?.takeIf { it > 0 }
            if (s == null) chat.props.remove("autoDeleteSeconds") else chat.props["autoDeleteSeconds"] = JsonPrimitive(s)
            changed(chat, "auto_delete_changed")
            j("chatId" to chat.id, "autoDeleteSeconds" to s)
        }
        put("/chats/:id/post-policy") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            chat.props["postPolicy"] = JsonPrimitive(if (c.body.str("postPolicy") == "admins") "admins" else "all")
            changed(chat, "chat_policy_changed"); chat.json(c.me)
        }
        post("/chats/:id/avatar") { c ->
            val chat = Store.chat(c.p("id"))
            chat.requireAdmin(c.me.id)
            chat.props["avatar"] = JsonPrimitive(Files.save(c.part("avatar") ?: c.parts.firstOrNull(), "chats/").first)
            changed(chat); service(chat, c.me, "photo"); chat.json(c.me)
        }
        delete("/chats/:id/avatar") { c ->
            val chat = Store.chat(c.p("id"))
            chat.requireAdmin(c.me.id)
            if (chat.props.remove("avatar") != null) { changed(chat); service(chat, c.me, "photo_removed") }
            chat.json(c.me)
        }
        get("/chats/:id/channel-settings") { c -> Store.chat(c.p("id")).also { it.requireMember(c.me.id) }.let { channelSettings(it, c.me) } }
        put("/chats/:id/public-name") { c ->
            val chat = Store.chat(c.p("id"))
            if (chat.ownerId != c.me.id) forbidden("Только владелец может менять имя")
            val name = c.body.str("publicName")?.trim()?.takeIf { it.isNotEmpty() }
            if (name != null) checkName(name, chat.id)
            chat.props.str("publicName")?.takeIf { it != name }?.let { formerNames[it.lowercase()] = chat.id }
            if (name == null) chat.props.remove("publicName") else chat.props["publicName"] = JsonPrimitive(name)
            changed(chat)
            channelSettings(chat, c.me)
        }
        get("/chats/:id/stats") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            val weekAgo = isoIn(-7 * 86400L)
            val monthAgo = isoIn(-30 * 86400L)
            val msgs = Store.messagesOf(chat.id).filter { !it.isDeleted && it.threadParentId == null && it.type != "service" }
            j("members" to chat.members.size, "joinedThisWeek" to chat.members.values.count { it.joinedAt > weekAgo },
                "messages" to msgs.size, "messagesThisWeek" to msgs.count { it.createdAt > weekAgo },
                "writersThisMonth" to msgs.filter { it.createdAt > monthAgo }.map { it.senderId }.toSet().size,
                "topPosts" to msgs.sortedByDescending { it.readBy.size }.take(5).map {
                    j("id" to it.id, "preview" to (it.content ?: "").take(80), "type" to it.type, "createdAt" to it.createdAt, "views" to it.readBy.size, "comments" to Store.comments(it.id).size)
                })
        }
        patch("/chats/:id/reactions") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            c.body["enabled"]?.let { chat.props["reactionsEnabled"] = it }
            if (c.body.has("allowed")) c.body["allowed"].let { if (it is JsonArray) chat.props["allowedReactions"] = it else chat.props.remove("allowedReactions") }
            c.body.int("maxKinds")?.let { chat.props["maxReactionKinds"] = JsonPrimitive(it) }
            changed(chat, "chat_policy_changed")
            j("chatId" to chat.id, "reactionsEnabled" to (chat.props["reactionsEnabled"]?.jsonPrimitive?.booleanOrNull ?: true),
                "allowedReactions" to chat.props["allowedReactions"], "maxReactionKinds" to (chat.props.str("maxReactionKinds")?.toIntOrNull() ?: 11))
        }
        put("/chats/:id/theme") { c ->
            val chat = Store.chat(c.p("id")); val m = chat.requireMember(c.me.id)
            val theme = c.body.str("theme")
            if (chat.type == "personal") chat.members.values.forEach { it.theme = theme } else { chat.requireAdmin(c.me.id); chat.members.values.forEach { it.theme = theme } }
            Hub.toChat(chat, "chat_theme", j("chatId" to chat.id, "theme" to theme))
            j("chatId" to chat.id, "theme" to m.theme)
        }
        patch("/chats/:id/access") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            c.body.bool("joinByRequest")?.let { chat.props["joinByRequest"] = JsonPrimitive(it) }
            c.body.bool("protectContent")?.let { chat.props["protectContent"] = JsonPrimitive(it) }
            changed(chat)
            j("chatId" to chat.id, "joinByRequest" to (chat.props["joinByRequest"]?.jsonPrimitive?.booleanOrNull ?: false),
                "protectContent" to (chat.props["protectContent"]?.jsonPrimitive?.booleanOrNull ?: false))
        }
        get("/folders") { c -> c.me.folders }
        put("/folders") { c ->
            val list = (parseJson(c.bodyBytes.decodeToString()) as? JsonArray) ?: c.body.arr("folders") ?: JsonArray(emptyList())
            c.me.folders = JsonArray(list.map { f -> (f as JsonObject).let { if (it.str("id").isNullOrEmpty()) it.plus("id" to newId("fold")) else it } })
            c.me.folders
        }
        get("/users/me/chats-settings") { c -> c.me.chatsSettings }
        put("/users/me/chats-settings") { c -> c.me.chatsSettings = JsonObject(c.me.chatsSettings + c.body); c.me.chatsSettings }
        delete("/drafts") { c -> Hub.toUser(c.me.id, "drafts_cleared"); OK }
    }

    private fun setRole(c: Ctx, role: String): JsonObject {
        val chat = Store.chat(c.p("id"))
        if (chat.ownerId != c.me.id) forbidden("Только владелец назначает администраторов")
        val m = chat.members[c.p("userId")] ?: notFound("Участник не найден")
        if (!m.isOwner) m.role = if (role == "admin") "admin" else "member"
        changed(chat, "chat_role_changed")
        return chat.json(c.me)
    }

    private fun favorites(me: User): Chat = Store.chats.values.firstOrNull { !it.deleted && it.type == "favorites" && it.members.keys == setOf(me.id) }
        ?.also { it.members[me.id]?.hidden = false }
        ?: Chat(newId("c"), "favorites").also { it.add(me.id).isOwner = true; it.ownerId = me.id; Store.chats[it.id] = it }

    private fun deleteChat(me: User, chat: Chat) {
        if (chat.type == "personal") chat.requireMember(me.id) else if (chat.ownerId != me.id) forbidden("Удалить может только владелец")
        chat.deleted = true
        Hub.toChat(chat, "chat_deleted", j("chatId" to chat.id, "reason" to "deleted"))
    }
}
