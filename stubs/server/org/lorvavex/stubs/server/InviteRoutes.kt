/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). Invites and invite links (primary, named, limited, revoked, joiners), joining by a
 * link, join requests and their approval, and public channels/names (check, search, resolve, card, posts).
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.*

object InviteRoutes {
    private val ALPHA = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private fun code() = (1..10).map { ALPHA.random() }.joinToString("")

    fun primary(chat: Chat, uid: String): Invite =
        chat.invites.firstOrNull { it.primary && !it.revoked } ?: Invite(newId("inv"), code(), uid, primary = true).also { chat.invites += it }

    private fun find(code: String): Pair<Chat, Invite>? = Store.chats.values.filter { !it.deleted }.firstNotNullOfOrNull { c ->
        c.invites.firstOrNull { it.code == code }?.let { c to it }
    }

    private fun admins(chat: Chat) = chat.members.values.filter { it.role == "admin" || it.isOwner }.map { it.userId }
    private fun linksChanged(chat: Chat) = Hub.toUsers(admins(chat), "invite_links_changed", j("chatId" to chat.id))
    private fun pending(chat: Chat) = chat.joinRequests.values.count { it.status == "pending" }
    private fun requestsChanged(chat: Chat) = Hub.toUsers(admins(chat), "join_requests_changed", j("chatId" to chat.id, "pending" to pending(chat)))

    private fun link(c: Ctx): Pair<Chat, Invite> {
        val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
        return chat to (chat.invites.firstOrNull { it.id == c.p("inviteId") } ?: notFound("Ссылка не найдена"))
    }

    private fun canManage(chat: Chat, inv: Invite, me: User) { if (inv.creatorId != me.id && chat.ownerId != me.id) forbidden("Это чужая ссылка") }

    /** Adds the user to the chat through a link, telling the admins and the members. */
    fun join(chat: Chat, inv: Invite?, u: User) {
        if (u.id in chat.members) return
        chat.add(u.id)
        inv?.joiners?.add(u.id to now())
        ChatRoutes.greet(chat, u.id)
        ChatRoutes.changed(chat)
        inv?.let { Hub.toUsers(admins(chat), "invite_link_used", j("chatId" to chat.id, "inviteId" to it.id, "uses" to it.joiners.size)) }
    }

    private fun ownRequest(chat: Chat, uid: String) = chat.joinRequests[uid]?.let { j("status" to it.status, "requestedAt" to it.requestedAt) }

    private fun preview(chat: Chat, inv: Invite?, me: User) = j(
        "chatId" to chat.id, "name" to chat.name, "type" to chat.type, "memberCount" to chat.members.size, "alreadyMember" to (me.id in chat.members),
        "subscriberCount" to chat.subscribers().takeIf { chat.type == "channel" }, "avatar" to chat.props.str("avatar"), "about" to chat.props.str("about"),
        "publicName" to chat.props.str("publicName"), "isPublic" to (chat.props.str("publicName") != null),
        "joinRequest" to (inv?.createsJoinRequest == true || chat.props["joinByRequest"]?.jsonPrimitive?.booleanOrNull == true),
        "request" to ownRequest(chat, me.id),
    )

    fun card(chat: Chat, me: User?) = j(
        "id" to chat.id, "name" to chat.name, "publicName" to (chat.props.str("publicName") ?: ""), "publicUrl" to chat.props.str("publicName")?.let { "https://lorvavex.example/$it" },
        "about" to chat.props.str("about"), "avatar" to chat.props.str("avatar"), "subscriberCount" to chat.subscribers(),
        "alreadyMember" to (me?.id in chat.members), "protectContent" to (chat.props["protectContent"]?.jsonPrimitive?.booleanOrNull ?: false),
    )

    private fun publicChannel(id: String) = Store.chats[id]?.takeIf { !it.deleted && it.type == "channel" && it.props.str("publicName") != null } ?: notFound("Канал не найден")

    private fun needsRequest(chat: Chat, inv: Invite) = inv.createsJoinRequest || chat.props["joinByRequest"]?.jsonPrimitive?.booleanOrNull == true

    private fun request(chat: Chat, inv: Invite?, me: User): JsonObject {
        val r = chat.joinRequests[me.id]?.takeIf { it.status == "pending" } ?: JoinRequest(me.id, inv?.id).also { chat.joinRequests[me.id] = it; requestsChanged(chat) }
        return j("chatId" to chat.id, "joined" to false, "request" to ownRequest(chat, me.id).also { r.status })
    }

    fun install() = with(Routes) {
        // simple invites
        get("/chats/:id/invites") { c -> Store.chat(c.p("id")).also { it.requireAdmin(c.me.id) }.invites.filter { !it.revoked }.map { it.json(Store.chat(c.p("id")), c.me) } }
        post("/chats/:id/invites") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            Invite(newId("inv"), code(), c.me.id).also { chat.invites += it; linksChanged(chat) }.json(chat, c.me)
        }
        delete("/chats/:id/invites/:inviteId") { c ->
            val (chat, inv) = link(c); inv.revoked = true; inv.revokedAt = now(); linksChanged(chat); OK
        }

        // invite links
        get("/chats/:id/invite-links") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            val live = chat.invites.filter { !it.revoked }
            j("chatId" to chat.id, "kind" to if (chat.type == "channel") "channel" else "group", "isOwner" to (chat.ownerId == c.me.id),
                "publicUrl" to chat.props.str("publicName")?.let { "https://lorvavex.example/$it" },
                "primary" to primary(chat, chat.ownerId ?: c.me.id).json(chat, c.me),
                "mine" to live.filter { it.creatorId == c.me.id && !it.primary }.map { it.json(chat, c.me) },
                "others" to if (chat.ownerId == c.me.id) admins(chat).filter { it != c.me.id }.mapNotNull { uid ->
                    val theirs = chat.invites.filter { it.creatorId == uid }
                    theirs.firstOrNull()?.person(uid)?.let { j("admin" to it, "hasPrimary" to theirs.any { i -> i.primary }, "active" to theirs.count { i -> i.alive() }, "total" to theirs.size) }
                } else emptyList<Any>(),
                "revoked" to chat.invites.filter { it.revoked && (it.creatorId == c.me.id || chat.ownerId == c.me.id) }.map { it.json(chat, c.me) },
                "limits" to j("active" to 30, "activeNow" to live.count { it.creatorId == c.me.id && it.alive() }, "nameMax" to 32, "maxUses" to 99999, "maxDays" to 365),
                "requests" to j("pending" to pending(chat), "joinByRequest" to (chat.props["joinByRequest"]?.jsonPrimitive?.booleanOrNull ?: false)))
        }
        post("/chats/:id/invite-links") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            if (chat.invites.count { it.creatorId == c.me.id && it.alive() } >= 30) fail(400, "invite_limit", "Слишком много активных ссылок", "limit" to 30)
            val inv = Invite(newId("inv"), code(), c.me.id)
            inv.name = c.body.str("name")?.take(32)
            inv.expiresAt = c.body.str("expiresAt")?.let(::isoOf)
            inv.maxUses = c.body.int("maxUses")
            inv.createsJoinRequest = c.body.bool("createsJoinRequest") == true
            chat.invites += inv
            linksChanged(chat)
            inv.json(chat, c.me)
        }
        get("/chats/:id/invite-links/by/:userId") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            val uid = c.p("userId")
            val theirs = chat.invites.filter { it.creatorId == uid }
            j("admin" to Invite("", "", uid).person(uid), "primary" to theirs.firstOrNull { it.primary && !it.revoked }?.json(chat, c.me),
                "links" to theirs.filter { !it.primary && !it.revoked }.map { it.json(chat, c.me) }, "revoked" to theirs.filter { it.revoked }.map { it.json(chat, c.me) })
        }
        post("/chats/:id/invite-links/primary/reset") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            val old = chat.invites.firstOrNull { it.primary && !it.revoked && it.creatorId == c.me.id }
                ?: chat.invites.firstOrNull { it.primary && !it.revoked }
            old?.let { canManage(chat, it, c.me); it.revoked = true; it.revokedAt = now() }
            val fresh = Invite(newId("inv"), code(), c.me.id, primary = true).also { chat.invites += it }
            linksChanged(chat)
            j("primary" to fresh.json(chat, c.me), "previous" to old?.json(chat, c.me))
        }
        delete("/chats/:id/invite-links/revoked") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            val by = c.q("by") ?: c.me.id
            if (by != c.me.id && chat.ownerId != c.me.id) forbidden()
            val gone = chat.invites.filter { it.revoked && it.creatorId == by }
            chat.invites.removeAll(gone.toSet()); linksChanged(chat)
            j("deleted" to gone.size)
        }
        get("/chats/:id/invite-links/:inviteId") { c -> link(c).let { (chat, inv) -> inv.json(chat, c.me) } }
        patch("/chats/:id/invite-links/:inviteId") { c ->
            val (chat, inv) = link(c); canManage(chat, inv, c.me)
            if (inv.revoked) fail(400, "invite_revoked", "Ссылка отозвана")
            val b = c.body
            if (b.has("name")) inv.name = b.str("name")?.take(32)
            if (b.has("expiresAt")) inv.expiresAt = b.str("expiresAt")?.let(::isoOf)
            if (b.has("maxUses")) inv.maxUses = b.int("maxUses")
            if (b.has("createsJoinRequest")) inv.createsJoinRequest = b.bool("createsJoinRequest") == true
            linksChanged(chat)
            inv.json(chat, c.me)
        }
        post("/chats/:id/invite-links/:inviteId/revoke") { c ->
            val (chat, inv) = link(c); canManage(chat, inv, c.me)
            inv.revoked = true; inv.revokedAt = now()
            if (inv.primary) chat.invites += Invite(newId("inv"), code(), inv.creatorId, primary = true)
            linksChanged(chat)
            inv.json(chat, c.me)
        }
        delete("/chats/:id/invite-links/:inviteId") { c ->
            val (chat, inv) = link(c); canManage(chat, inv, c.me)
            if (!inv.revoked) fail(400, "invite_active", "Сначала отзовите ссылку")
            chat.invites.remove(inv); linksChanged(chat); OK
        }
        get("/chats/:id/invite-links/:inviteId/joiners") { c ->
            val (_, inv) = link(c)
            val limit = c.q("limit")?.toIntOrNull() ?: 50
            val all = inv.joiners.reversed().filter { c.q("before") == null || it.second < isoOf(c.q("before")!!) }
            j("joiners" to all.take(limit).map { (uid, at) -> j("id" to uid, "joinedAt" to at, "user" to inv.person(uid)) }, "hasMore" to (all.size > limit), "total" to inv.joiners.size)
        }

        // joining
        get("/invite/:code") { c ->
            val (chat, inv) = find(c.p("code")) ?: notFound("Ссылка недействительна")
            if (!inv.alive() && c.me.id !in chat.members) {
                chat.joinRequests[c.me.id]?.let { fail(404, "invite_dead", "Ссылка недействительна", "chatId" to chat.id, "request" to ownRequest(chat, c.me.id)) }
                fail(404, "invite_dead", "Ссылка недействительна")
            }
            preview(chat, inv, c.me)
        }
        post("/invite/:code/join") { c ->
            val (chat, inv) = find(c.p("code")) ?: notFound("Ссылка недействительна")
            if (c.me.id in chat.members) fail(404, "already_member", "Вы уже участник", "alreadyMember" to true, "chatId" to chat.id)
            if (!inv.alive()) fail(404, "invite_dead", "Ссылка недействительна")
            if (needsRequest(chat, inv)) return@post request(chat, inv, c.me)
            join(chat, inv, c.me)
            j("chatId" to chat.id, "joined" to true)
        }
        post("/invite/:code/request") { c ->
            val (chat, inv) = find(c.p("code")) ?: notFound("Ссылка недействительна")
            if (c.me.id in chat.members) return@post j("chatId" to chat.id, "joined" to true)
            if (!inv.alive()) fail(404, "invite_dead", "Ссылка недействительна")
            if (!needsRequest(chat, inv)) { join(chat, inv, c.me); return@post j("chatId" to chat.id, "joined" to true) }
            request(chat, inv, c.me)
        }
        delete("/join-requests/:chatId") { c ->
            val chat = Store.chat(c.p("chatId"))
            val r = chat.joinRequests[c.me.id]?.takeIf { it.status == "pending" }
            if (r != null) { chat.joinRequests.remove(c.me.id); requestsChanged(chat) }
            j("cancelled" to (r != null))
        }
        get("/join-requests/counts") { c ->
            j("counts" to Store.chatsOf(c.me).filter { it.isAdmin(c.me.id) && pending(it) > 0 }.map { j("chatId" to it.id, "pending" to pending(it)) })
        }
        get("/chats/:id/join-requests") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            val q = c.q("q")?.lowercase()
            val all = chat.joinRequests.values.filter { it.status == "pending" }.reversed().filter { r ->
                val u = Store.users[r.userId]
                (q == null || u?.displayName?.lowercase()?.contains(q) == true || u?.username?.lowercase()?.contains(q) == true) &&
                    (c.q("inviteId") == null || r.inviteId == c.q("inviteId")) && (c.q("before") == null || r.requestedAt < isoOf(c.q("before")!!))
            }
            val limit = c.q("limit")?.toIntOrNull() ?: 50
            j("requests" to all.take(limit).map { r ->
                val u = Store.users[r.userId]
                val inv = chat.invites.firstOrNull { it.id == r.inviteId }
                j("id" to r.userId, "requestedAt" to r.requestedAt,
                    "user" to j("id" to r.userId, "displayName" to u?.displayName, "username" to u?.username, "avatar" to u?.props?.str("avatar")),
                    "via" to inv?.let { j("inviteId" to it.id, "name" to it.name, "isPrimary" to it.primary, "mine" to (it.creatorId == c.me.id), "author" to it.person(it.creatorId)) })
            }, "hasMore" to (all.size > limit), "total" to all.size)
        }
        post("/chats/:id/join-requests/:userId/approve") { c -> decide(c, true) }
        post("/chats/:id/join-requests/:userId/decline") { c -> decide(c, false) }

        // public channels and names
        get("/public/check") { c ->
            val name = (c.q("name") ?: "").trim().removePrefix("@")
            try { ChatRoutes.checkName(name, c.q("chatId")); j("available" to true, "publicName" to name) }
            catch (e: ApiError) { j("available" to false, "publicName" to name, "code" to e.code, "reason" to e.message) }
        }
        get("/public/search") { c ->
            val q = (c.q("q") ?: "").lowercase().removePrefix("@")
            j("channels" to Store.chats.values.filter { !it.deleted && it.type == "channel" && it.props.str("publicName") != null &&
                (it.props.str("publicName")!!.lowercase().contains(q) || it.name?.lowercase()?.contains(q) == true) }.take(30).map { card(it, c.me) })
        }
        get("/public/name/:name") { c ->
            c.me
            val name = c.p("name").removePrefix("@")
            val chat = Store.chats.values.firstOrNull { !it.deleted && it.props.str("publicName").equals(name, true) }
            val user = Store.userByName(name)
            when {
                chat != null -> j("kind" to "channel", "channel" to card(chat, c.me))
                user != null -> j("kind" to if (user.botOf != null) "bot" else "user", "username" to user.username)
                else -> ChatRoutes.formerNames[name.lowercase()]?.let { Store.chats[it] }?.takeIf { !it.deleted }?.props?.str("publicName")
                    ?.let { fail(404, "name_moved", "Имя изменилось", "movedTo" to it) } ?: notFound("Имя не найдено")
            }
        }
        get("/public/channel/:chatId") { c -> card(publicChannel(c.p("chatId")), c.me) }
        get("/public/channel/:chatId/posts") { c ->
            val chat = publicChannel(c.p("chatId"))
            val before = c.q("before")?.let { b -> Store.messages[b]?.createdAt ?: isoOf(b) }
            val limit = c.q("limit")?.toIntOrNull() ?: 20
            val all = Store.messagesOf(chat.id).filter { !it.isDeleted && it.threadParentId == null && (before == null || it.createdAt < before) }
            j("posts" to all.takeLast(limit).map { it.json(c.me) }, "hasMore" to (all.size > limit),
                "protectContent" to (chat.props["protectContent"]?.jsonPrimitive?.booleanOrNull ?: false))
        }
        post("/public/channel/:chatId/join") { c ->
            val chat = publicChannel(c.p("chatId"))
            if (chat.props["joinByRequest"]?.jsonPrimitive?.booleanOrNull == true && c.me.id !in chat.members) return@post request(chat, null, c.me)
            join(chat, null, c.me)
            j("chatId" to chat.id, "joined" to true)
        }
    }

    private fun decide(c: Ctx, approve: Boolean): JsonObject {
        val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
        val r = chat.joinRequests[c.p("userId")]?.takeIf { it.status == "pending" } ?: notFound("Заявка не найдена")
        r.status = if (approve) "approved" else "declined"
        if (approve) {
            chat.joinRequests.remove(r.userId)
            Store.users[r.userId]?.let { join(chat, chat.invites.firstOrNull { it.id == r.inviteId }, it) }
        }
        Hub.toUser(r.userId, "join_request_decided", j("chatId" to chat.id, "approved" to approve))
        requestsChanged(chat)
        return OK
    }
}
