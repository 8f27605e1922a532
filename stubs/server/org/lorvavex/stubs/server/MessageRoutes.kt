/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). Messages over HTTP: history pages, comments, search, shared media, uploads and the
 * legacy HTTP send (which goes through the same path as the socket's send_message).
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.*

object MessageRoutes {
    private val LINK = Regex("""https?://\S+""")

    private fun kindOf(m: Message): String? {
        val media = m.props["media"] as? JsonArray
        return when {
            m.type in setOf("image", "video", "gif") || media?.any { (it as JsonObject).str("type") in setOf("image", "video") } == true && m.type != "sticker" -> "media"
            m.type == "voice" || m.type == "video_note" -> "voice"
            m.type == "file" -> "files"
            m.content?.let { LINK.containsMatchIn(it) } == true -> "links"
            else -> null
        }
    }

    private fun readable(me: User) = Store.chatsOf(me).flatMap { Store.visible(it, me) }

    fun install() = with(Routes) {
        get("/chats/:id/messages") { c ->
            val chat = Store.chat(c.p("id"))
            if (c.me.id !in chat.members && chat.props.str("publicName") == null) forbidden("Вы не участник этого чата")
            val limit = c.q("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 50
            val before = c.q("before")?.let { b -> Store.messages[b]?.createdAt ?: isoOf(b) }
            val all = Store.visible(chat, c.me).filter { before == null || it.createdAt < before }
            all.takeLast(limit).map { it.json(c.me) }
        }
        post("/chats/:id/messages") { c ->
            val chat = Store.chat(c.p("id"))
            chat.requireMember(c.me.id)
            if (!chat.canPost(c.me.id)) forbidden("Писать в этот чат могут только администраторы")
            val b = c.body
            val files = b.arr("files")?.map { it as JsonObject } ?: emptyList()
            val type = b.str("type") ?: files.firstOrNull()?.str("type")?.substringBefore('/')?.let { if (it in setOf("image", "video")) it else "file" } ?: "text"
            val payload = JsonObject(b + j("type" to type, "content" to (b.str("text") ?: b.str("content")), "replyToId" to (b.str("replyTo") ?: b.str("replyToId")),
                "media" to files.takeIf { it.isNotEmpty() }?.map { f -> j("url" to f.str("url"), "type" to (f.str("type")?.substringBefore('/') ?: "file"),
                    "filename" to f.str("name"), "size" to f["size"], "thumbnail" to f.str("poster")) }))
            val m = Store.addMessage(MessageFactory.build(chat, c.me, payload, null))
            chat.members.keys.forEach { Hub.toUser(it, "new_message", m.json(Store.users[it])) }
            m.json(c.me)
        }
        get("/messages/search") { c ->
            val q = c.q("q")?.lowercase()
            val kind = c.q("kind")
            val day = c.q("day")
            val scope = c.q("chatId")?.let { id -> Store.chat(id).also { it.requireMember(c.me.id) }.let { Store.visible(it, c.me) } } ?: readable(c.me)
            scope.filter { m ->
                (q == null || m.content?.lowercase()?.contains(q) == true || (m.props["media"] as? JsonArray)?.any { (it as JsonObject).str("filename")?.lowercase()?.contains(q) == true } == true) &&
                    (kind.isNullOrEmpty() || kindOf(m) == kind) && (c.q("from") == null || m.senderId == c.q("from")) &&
                    (day == null || m.createdAt.startsWith(day)) && m.type != "service"
            }.sortedByDescending { it.createdAt }.take(100).map { it.json(c.me) }
        }
        get("/messages/media") { c ->
            val all = readable(c.me).filter { kindOf(it) == "media" }.sortedByDescending { it.createdAt }
            val from = c.q("cursor")?.toIntOrNull() ?: 0
            val page = all.drop(from).take(30)
            j("items" to page.map { it.json(c.me) }, "next" to if (from + page.size < all.size) (from + page.size).toString() else null)
        }
        get("/chats/:id/media") { c ->
            val chat = Store.chat(c.p("id")); chat.requireMember(c.me.id)
            val kind = c.q("kind") ?: "media"
            Store.visible(chat, c.me).filter { kindOf(it) == kind }.sortedByDescending { it.createdAt }.map { it.json(c.me) }
        }
        get("/messages/:postId/comments") { c ->
            val post = Store.messages[c.p("postId")] ?: notFound("Пост не найден")
            val chat = Store.chat(post.chatId)
            if (c.me.id !in chat.members && chat.props.str("publicName") == null) forbidden()
            Store.comments(post.id).map { it.json(c.me) }
        }
        get("/messages/:id/read-time") { c ->
            val m = Store.messages[c.p("id")] ?: notFound("Сообщение не найдено")
            val chat = Store.chat(m.chatId); chat.requireMember(c.me.id)
            if (chat.type != "personal") fail(400, "personal_only", "Время прочтения — только в личной переписке")
            val at = m.readAt.entries.firstOrNull { it.key != c.me.id }?.value
            j("read" to (at != null), "readAt" to at)
        }
        post("/messages/upload") { c ->
            c.me
            val (url, part) = Files.save(c.part("file") ?: c.parts.firstOrNull())
            j("url" to url, "filename" to (part.filename ?: url.substringAfterLast('/')), "size" to part.bytes.size, "mimetype" to (part.mime ?: Files.guessMime(url)))
        }
        get("/link-preview") { c ->
            c.me
            val url = c.q("url") ?: bad("url_required", "Не указан адрес")
            val host = runCatching { java.net.URI(url).host }.getOrNull() ?: bad("url_invalid", "Неверный адрес")
            // No outside fetch: a preview only for this server's own pages (public channels and users).
            val name = java.net.URI(url).path.trim('/').removePrefix("@")
            val chat = Store.chats.values.firstOrNull { !it.deleted && it.props.str("publicName").equals(name, true) }
            val user = if (chat == null) Store.userByName(name) else null
            if (chat == null && user == null) notFound("Нет превью")
            j("url" to url, "title" to (chat?.name ?: user?.displayName), "description" to (chat?.props?.str("about") ?: user?.props?.str("bio")),
                "image" to (chat?.props?.str("avatar") ?: user?.props?.str("avatar")), "siteName" to host)
        }
    }
}
