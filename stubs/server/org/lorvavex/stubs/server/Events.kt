/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md §3). The Socket.IO events the app emits, and what each does to the state and who
 * hears of it: messages (echoed to the sender with its clientId, sent to every member), typing, reads,
 * edits, deletions, reactions, pins, polls, checklists, live locations, friends, bot buttons, and the
 * 1:1 and group call signalling relayed by target user. Runs under the Store lock.
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.*

/** A 1:1 call between caller and callee; [offer] is kept to re-send when the callee's socket connects. */
class Call(val id: String, val callerId: String, val calleeId: String, val callType: String, val chatId: String?, val offer: JsonElement?) {
    val startedAt = System.currentTimeMillis()
    var answeredAt: Long? = null
    var ringing = false
    fun peerOf(uid: String) = if (uid == callerId) calleeId else callerId
}

object Events {
    val calls = LinkedHashMap<String, Call>()
    private fun callOf(uid: String) = calls.values.lastOrNull { it.callerId == uid || it.calleeId == uid }

    fun connected(c: Conn, s: Session) {
        val u = s.user
        if (Hub.socketsOf(u.id).size == 1) Hub.toUsers(contactsOf(u), "user_online", j("userId" to u.id))
        // A call that rang while the callee was away is offered again on its socket.
        calls.values.filter { it.calleeId == u.id && it.answeredAt == null }.forEach { c.emit("call_incoming", incoming(it)) }
    }

    fun disconnected(c: Conn, uid: String) {
        if (Hub.isOnline(uid)) return
        val u = Store.users[uid] ?: return
        u.lastSeen = now()
        Hub.toUsers(contactsOf(u), "user_offline", j("userId" to uid))
        Store.chats.values.filter { uid in it.groupCall }.forEach { leaveGroupCall(it, uid) }
    }

    private fun contactsOf(u: User) = Store.chatsOf(u).flatMap { it.members.keys }.toSet() - u.id

    fun error(c: Conn, message: String, code: String? = null, vararg extra: Pair<String, Any?>) =
        c.emit("error", JsonObject(j("message" to message, "code" to code) + j(*extra)))

    fun handle(c: Conn, uid: String, event: String, data: JsonElement?, ack: ((Any?) -> Unit)?) {
        val me = Store.users[uid] ?: return
        val d = data as? JsonObject ?: JsonObject(emptyMap())
        val text = (data as? JsonPrimitive)?.contentOrNull
        try {
            when (event) {
                "app_state" -> c.foreground = d.bool("foreground") != false
                "join_chat" -> text?.let { Store.chats[it] }?.takeIf { uid in it.members || it.props.str("publicName") != null }?.let { c.rooms += "chat:${it.id}" }
                "join_thread" -> d.str("postId")?.let { c.rooms += "thread:$it" }
                "leave_thread" -> d.str("postId")?.let { c.rooms -= "thread:$it" }
                "typing_start", "typing_stop" -> text?.let { Store.chats[it] }?.takeIf { uid in it.members }?.let {
                    Hub.toChat(it, if (event == "typing_start") "user_typing" else "user_stopped_typing", j("chatId" to it.id, "userId" to uid), except = uid)
                }
                "send_message" -> send(c, me, d)
                "read_messages" -> read(me, d)
                "edit_message" -> withMessage(me, d) { chat, m ->
                    if (m.senderId != uid) forbidden("Можно изменять только свои сообщения")
                    m.content = d.str("content"); m.isEdited = true; m.updatedAt = now()
                    edited(chat, m)
                }
                "delete_message" -> withMessage(me, d) { chat, m ->
                    if (m.senderId != uid && !chat.isAdmin(uid) && chat.type != "personal") forbidden("Нельзя удалить это сообщение")
                    m.isDeleted = true
                    Hub.toChat(chat, "message_deleted", j("chatId" to chat.id, "messageId" to m.id))
                }
                "delete_messages" -> deleteMany(me, d)
                "add_reaction", "remove_reaction" -> react(me, d, event == "add_reaction")
                "pin_message", "unpin_message" -> withMessage(me, d) { chat, m ->
                    if (chat.type == "channel" && !chat.isAdmin(uid)) forbidden("Нужны права администратора")
                    chat.pinned.remove(m.id)
                    if (event == "pin_message") {
                        chat.pinned.add(0, m.id)
                        chat.members.keys.forEach { Hub.toUser(it, "message_pinned", j("chatId" to chat.id, "messageId" to m.id, "message" to m.json(Store.users[it]))) }
                        ChatRoutes.service(chat, me, "pinned", pinnedId = m.id)
                    } else Hub.toChat(chat, "message_unpinned", j("chatId" to chat.id, "messageId" to m.id))
                }
                "poll_vote", "poll_close" -> poll(me, d, event == "poll_close")
                "checklist_toggle", "checklist_add" -> withMessage(me, d) { chat, m -> checklist(me, chat, m, d, event == "checklist_add") }
                "location_update", "location_stop" -> withMessage(me, d) { chat, m ->
                    if (m.senderId != uid) forbidden()
                    val loc = m.props["location"] as? JsonObject ?: JsonObject(emptyMap())
                    m.props["location"] = if (event == "location_stop") loc.plus("stoppedAt" to now())
                    else loc.plus("latitude" to d["latitude"], "longitude" to d["longitude"])
                    m.updatedAt = now()
                    edited(chat, m)
                }
                "friend_request", "friend_accepted", "friend_removed" -> d.str("friendId")?.let { Friends.bySocket(me, it, event) }
                "bot_press" -> {
                    val answer = Bots.press(me, d.str("messageId"), d.str("buttonId"))
                    ack?.invoke(answer)
                    c.emit("bot_press_done", answer)
                }
                "call_offer" -> callOffer(c, me, d)
                "call_reached" -> calls[d.str("callId")]?.takeIf { it.calleeId == uid }?.let {
                    it.ringing = true
                    Hub.toUser(it.callerId, "call_ringing", j("targetUserId" to uid, "callId" to it.id))
                }
                "call_answer", "call_decline" -> {
                    val call = callOf(uid)?.takeIf { it.calleeId == uid } ?: return
                    val answered = event == "call_answer"
                    if (answered) {
                        call.answeredAt = System.currentTimeMillis()
                        Hub.toUser(call.callerId, "call_answered", j("from" to uid, "callId" to call.id, "answer" to d["answer"]))
                    } else {
                        endCall(call, "declined")
                        Hub.toUser(call.callerId, "call_declined", j("from" to uid, "callId" to call.id))
                    }
                    Hub.socketsOf(uid).filter { it !== c }.forEach {
                        it.emit("call_handled_elsewhere", j("from" to call.callerId, "callId" to call.id, "outcome" to if (answered) "answered" else "declined"))
                    }
                }
                "call_end" -> {
                    val call = callOf(uid) ?: return
                    val peer = call.peerOf(uid)
                    endCall(call, if (call.answeredAt != null) "ended" else if (uid == call.callerId) "missed" else "declined")
                    Hub.toUser(peer, "call_ended", j("from" to uid, "callId" to call.id))
                }
                "ice_candidate", "renegotiate", "renegotiate_answer", "call_restart_request", "call_camera", "call_screen",
                "call_quality", "call_keycheck" -> {
                    val target = d.str("targetUserId") ?: callOf(uid)?.peerOf(uid) ?: return
                    Hub.toUser(target, event, JsonObject(d - "targetUserId" + ("from" to JsonPrimitive(uid))))
                }
                "group_call_join" -> joinGroupCall(c, me, d)
                "group_call_leave" -> d.str("chatId")?.let { Store.chats[it] }?.let { leaveGroupCall(it, uid) }
                "group_call_status" -> d.str("chatId")?.let { Store.chats[it] }?.takeIf { uid in it.members }?.let {
                    c.emit("group_call_active", j("chatId" to it.id, "participants" to it.groupCall.toList()))
                }
                "group_call_offer", "group_call_answer", "group_ice_candidate", "group_call_renegotiate",
                "group_call_renegotiate_answer", "group_call_quality", "group_call_video_state" -> {
                    val chat = d.str("chatId")?.let { Store.chats[it] } ?: return
                    if (uid !in chat.groupCall) return
                    val payload = JsonObject(d - "targetUserId" + ("from" to JsonPrimitive(uid)))
                    val target = d.str("targetUserId")
                    if (target != null) Hub.toUser(target, event, payload) else Hub.toUsers(chat.groupCall - uid, event, payload)
                }
                "group_call_screen" -> {
                    val chat = d.str("chatId")?.let { Store.chats[it] } ?: return
                    if (uid in chat.groupCall) Hub.toUsers(chat.groupCall - uid, event, j("chatId" to chat.id, "from" to uid, "on" to d["on"]))
                }
            }
        } catch (e: ApiError) {
            if (event == "bot_press") { ack?.invoke(j("ok" to false, "error" to e.message)); return }
            error(c, e.message ?: "Ошибка", e.code, "clientId" to d.str("clientId"), "event" to event)
        } catch (e: RuntimeException) {
            Log.err("socket $event failed", e)
            if (event == "bot_press") ack?.invoke(j("ok" to false, "error" to e.toString()))
            error(c, "Некорректный запрос", "bad_request", "clientId" to d.str("clientId"), "event" to event)
        }
    }

    private fun withMessage(me: User, d: JsonObject, block: (Chat, Message) -> Unit) {
        val m = d.str("messageId")?.let { Store.messages[it] }?.takeIf { !it.isDeleted } ?: notFound("Сообщение не найдено")
        val chat = Store.chat(m.chatId)
        chat.requireMember(me.id)
        block(chat, m)
    }

    /** Sends each member (and each thread watcher) the message as that member sees it. */
    fun edited(chat: Chat, m: Message) =
        chat.members.keys.forEach { Hub.toUser(it, "message_edited", m.json(Store.users[it])) }

    private fun send(c: Conn, me: User, d: JsonObject) {
        val chat = Store.chat(d.str("chatId") ?: bad("chat_required", "Не указан чат"))
        val parent = d.str("threadParentId")?.let { Store.messages[it] }
        if (parent != null) {
            if (uid(me) !in chat.members && chat.props.str("publicName") == null) forbidden("Вы не участник этого чата")
        } else {
            chat.requireMember(me.id)
            if (!chat.canPost(me.id)) forbidden("Писать в этот чат могут только администраторы")
        }
        if (chat.type == "personal") {
            val peer = chat.members.keys.first { it != me.id || chat.members.size == 1 }
            val other = Store.users[peer]
            if (other?.blocked?.contains(me.id) == true || (other != null && !Privacy.allows(other, me, "messages"))) forbidden("Пользователь ограничил сообщения")
        }
        val m = MessageFactory.build(chat, me, d, parent?.id)
        Store.addMessage(m)
        if (parent != null) {
            val payload = { u: User? -> j("message" to m.json(u)) }
            val hearers = (chat.members.keys + me.id).toSet()
            hearers.forEach { Hub.toUser(it, "new_comment", payload(Store.users[it])) }
            Hub.toWatchers("thread:${parent.id}", hearers, "new_comment", payload)
            Hub.toChat(chat, "post_comments", j("chatId" to chat.id, "messageId" to parent.id, "count" to Store.comments(parent.id).size))
            if (parent.senderId != me.id) Hub.toUser(parent.senderId, "comment_alert", j(
                "chatId" to chat.id, "postId" to parent.id, "title" to chat.name, "body" to "${me.displayName}: ${m.content ?: ""}", "channel" to "comments",
            ))
        } else {
            chat.members.keys.forEach { Hub.toUser(it, "new_message", m.json(Store.users[it])) }
            Hub.toWatchers("chat:${chat.id}", chat.members.keys, "new_message") { m.json(it) }
            Bots.onMessage(chat, m)
        }
    }

    private fun uid(u: User) = u.id

    private fun read(me: User, d: JsonObject) {
        val chat = Store.chats[d.str("chatId")] ?: return
        if (me.id !in chat.members) return
        val ids = d.strings("messageIds").take(200).toSet()
        val read = Store.messagesOf(chat.id).filter { it.id in ids && it.senderId != me.id && me.id !in it.readBy }
        read.forEach { it.readAt[me.id] = now() }
        if (read.isEmpty()) return
        Hub.toChat(chat, "messages_read", j("chatId" to chat.id, "userId" to me.id))
        if (chat.type == "channel") Hub.toChat(chat, "post_views", j("chatId" to chat.id, "posts" to read.map { j("messageId" to it.id, "views" to it.readBy.size) }))
    }

    private fun deleteMany(me: User, d: JsonObject) {
        val chat = Store.chat(d.str("chatId") ?: return)
        chat.requireMember(me.id)
        val msgs = d.strings("messageIds").mapNotNull { Store.messages[it] }.filter { it.chatId == chat.id && !it.isDeleted }
        if (d.bool("deleteForAll") == true) {
            val allowed = msgs.filter { it.senderId == me.id || chat.isAdmin(me.id) || chat.type == "personal" }
            allowed.forEach { it.isDeleted = true; chat.pinned.remove(it.id) }
            if (allowed.isNotEmpty()) Hub.toChat(chat, "messages_deleted", j("chatId" to chat.id, "messageIds" to allowed.map { it.id }))
        } else {
            msgs.forEach { it.hiddenFor += me.id }
            Hub.toUser(me.id, "messages_hidden", j("chatId" to chat.id, "messageIds" to msgs.map { it.id }))
        }
    }

    private fun react(me: User, d: JsonObject, add: Boolean) = withMessage(me, d) { chat, m ->
        val emoji = d.str("emoji") ?: return@withMessage
        if (add) {
            if (chat.props["reactionsEnabled"]?.let { (it as? JsonPrimitive)?.booleanOrNull } == false) forbidden("Реакции отключены")
            val allowed = (chat.props["allowedReactions"] as? JsonArray)?.map { it.jsonPrimitive.content }
            if (allowed != null && emoji !in allowed) forbidden("Эта реакция недоступна")
            if (m.reactions.any { it.second == emoji && it.third == me.id }) return@withMessage
            val max = chat.props.str("maxReactionKinds")?.toIntOrNull()
            if (max != null && m.reactions.map { it.second }.toSet().let { emoji !in it && it.size >= max }) forbidden("Слишком много разных реакций")
            m.reactions += Triple(newId("r"), emoji, me.id)
        } else if (!m.reactions.removeAll { it.second == emoji && it.third == me.id }) return@withMessage
        Hub.toChat(chat, if (add) "reaction_added" else "reaction_removed", j("chatId" to chat.id, "messageId" to m.id, "emoji" to emoji, "userId" to me.id))
    }

    private fun poll(me: User, d: JsonObject, close: Boolean) = withMessage(me, d) { chat, m ->
        val poll = m.props["poll"] as? JsonObject ?: bad("not_poll", "Это не опрос")
        if (close) {
            if (m.senderId != me.id) forbidden("Закрыть опрос может только автор")
            m.pollClosed = true
        } else {
            if (m.pollClosed) forbidden("Опрос закрыт")
            val opt = d.str("optionId") ?: return@withMessage
            val voters = m.votes.getOrPut(opt) { LinkedHashSet() }
            if (me.id in voters) voters -= me.id
            else {
                if (poll.bool("multiple") != true) m.votes.values.forEach { it -= me.id }
                voters += me.id
            }
        }
        chat.members.keys.forEach { Hub.toUser(it, "poll_updated", j("chatId" to chat.id, "messageId" to m.id, "poll" to m.pollJson(poll, Store.users[it]))) }
    }

    private fun checklist(me: User, chat: Chat, m: Message, d: JsonObject, add: Boolean) {
        val cl = m.props["checklist"] as? JsonObject ?: bad("not_checklist", "Это не список задач")
        val mine = m.senderId == me.id
        val items = cl.arr("items")?.map { it as JsonObject }?.toMutableList() ?: mutableListOf()
        if (add) {
            if (!mine && cl.bool("othersCanAdd") != true) forbidden("Добавлять задачи может только автор")
            items += j("id" to newId("ci"), "text" to d.str("text"), "position" to items.size, "addedById" to me.id)
        } else {
            if (!mine && cl.bool("othersCanCheck") != true) forbidden("Отмечать задачи может только автор")
            val i = items.indexOfFirst { it.str("id") == d.str("itemId") }.takeIf { it >= 0 } ?: notFound("Задача не найдена")
            val done = d.bool("done") == true
            items[i] = JsonObject(items[i] - "doneById" - "doneAt" + if (done) j("doneById" to me.id, "doneAt" to now()) else emptyMap())
        }
        m.props["checklist"] = cl.plus("items" to JsonArray(items))
        m.updatedAt = now()
        edited(chat, m)
    }

    fun incoming(call: Call) = j(
        "from" to call.callerId, "callId" to call.id, "callType" to call.callType, "chatId" to call.chatId,
        "callerInfo" to Store.users[call.callerId]?.let { j("displayName" to it.displayName, "username" to it.username, "avatar" to it.props.str("avatar")) },
        "offer" to call.offer,
    )

    private fun callOffer(c: Conn, me: User, d: JsonObject) {
        val target = d.str("targetUserId")?.let { Store.users[it] }
        if (target == null) { c.emit("call_not_reached", j("targetUserId" to d.str("targetUserId"))); return }
        val reason = when {
            target.botOf != null && target.botOf?.canCall != true -> "bot"
            me.id in target.blocked || !Privacy.allows(target, me, "calls") -> "privacy"
            calls.values.any { (it.callerId == target.id || it.calleeId == target.id) && it.callerId != me.id } -> "busy"
            else -> null
        }
        if (reason != null) { c.emit("call_unavailable", j("targetUserId" to target.id, "reason" to reason)); return }
        calls.values.removeAll { it.callerId == me.id }
        val chatId = d.str("chatId") ?: Store.personal(me, target).id
        val call = Call(newId("call"), me.id, target.id, d.str("callType") ?: "voice", chatId, d["offer"])
        calls[call.id] = call
        if (Hub.isOnline(target.id)) Hub.toUser(target.id, "call_incoming", incoming(call))
        else Log.info("call ${call.id}: ${target.username} is offline; offered again when the socket connects")
    }

    /** Ends a call and writes it into the pair's personal chat, where the call history reads it. */
    private fun endCall(call: Call, outcome: String) {
        calls.remove(call.id)
        val a = Store.users[call.callerId] ?: return
        val b = Store.users[call.calleeId] ?: return
        val chat = Store.personal(a, b)
        val duration = call.answeredAt?.let { ((System.currentTimeMillis() - it) / 1000).toInt() } ?: 0
        val m = Store.addMessage(Message(newId("msg"), chat.id, a.id, "call",
            j("kind" to call.callType, "outcome" to outcome, "duration" to duration).toString()))
        chat.members.keys.forEach { Hub.toUser(it, "new_message", m.json(Store.users[it])) }
    }

    private const val GROUP_CALL_MAX = 8

    private fun joinGroupCall(c: Conn, me: User, d: JsonObject) {
        val chat = d.str("chatId")?.let { Store.chats[it] }
        if (chat == null || me.id !in chat.members || chat.type == "personal") {
            error(c, "Нет доступа к звонку", "forbidden", "event" to "group_call_join", "chatId" to d.str("chatId")); return
        }
        if (me.id !in chat.groupCall && chat.groupCall.size >= GROUP_CALL_MAX) { c.emit("group_call_full", j("chatId" to chat.id, "kind" to "mesh")); return }
        val others = chat.groupCall - me.id
        chat.groupCall += me.id
        c.emit("group_call_participants", j("chatId" to chat.id, "participants" to others.mapNotNull { Store.users[it] }.map {
            j("id" to it.id, "displayName" to it.displayName, "username" to it.username, "avatar" to it.props.str("avatar"))
        }))
        Hub.toUsers(others, "group_call_user_joined", j("chatId" to chat.id, "userId" to me.id,
            "userInfo" to j("id" to me.id, "displayName" to me.displayName, "username" to me.username, "avatar" to me.props.str("avatar"))))
        Hub.toChat(chat, "group_call_active", j("chatId" to chat.id, "participants" to chat.groupCall.toList()))
    }

    private fun leaveGroupCall(chat: Chat, uid: String) {
        if (!chat.groupCall.remove(uid)) return
        Hub.toUsers(chat.groupCall, "group_call_user_left", j("chatId" to chat.id, "userId" to uid))
        Hub.toChat(chat, "group_call_active", j("chatId" to chat.id, "participants" to chat.groupCall.toList()))
    }
}

/** Builds a Message from a send_message payload (or the HTTP send), giving poll options and checklist items ids. */
object MessageFactory {
    fun build(chat: Chat, me: User, d: JsonObject, threadParentId: String?): Message {
        val type = d.str("type") ?: "text"
        val m = Message(newId("msg"), chat.id, me.id, type, d.str("content"))
        m.threadParentId = threadParentId
        for (k in listOf("replyToId", "quote", "forwardedFromId", "forwardedFromMsgId", "forwardedFromName", "clientId", "silent", "anonymous", "markup")) {
            d[k]?.takeIf { it !is JsonNull }?.let { m.props[k] = it }
        }
        d.str("forwardedFromMsgId")?.let { Store.messages[it] }?.let { src ->
            if (!m.props.containsKey("forwardedFromId")) m.props["forwardedFromId"] = JsonPrimitive(src.senderId)
        }
        d.arr("media")?.let { arr -> m.props["media"] = JsonArray(arr.map { (it as JsonObject).let { o -> if (o.has("id")) o else o.plus("id" to newId("media")) } }) }
        d.obj("location")?.let { loc ->
            val live = loc.int("liveMinutes")
            m.props["location"] = JsonObject(loc - "liveMinutes" + j("liveUntil" to live?.let { isoIn(it * 60L) }))
        }
        d.obj("checklist")?.let { cl ->
            val items = cl.arr("items")?.mapIndexed { i, it ->
                val text = (it as? JsonPrimitive)?.content ?: (it as? JsonObject)?.str("text") ?: ""
                j("id" to newId("ci"), "text" to text, "position" to i, "addedById" to me.id)
            } ?: emptyList()
            m.props["checklist"] = JsonObject(cl + j("id" to newId("cl"), "title" to (cl.str("title") ?: ""), "items" to items))
        }
        d.obj("poll")?.let { p ->
            val options = p.arr("options")?.map { o -> j("id" to newId("po"), "text" to ((o as? JsonPrimitive)?.content ?: (o as? JsonObject)?.str("text") ?: "")) } ?: emptyList()
            m.props["poll"] = JsonObject(p + ("options" to JsonArray(options)))
            if (m.content == null) m.content = p.str("question")
        }
        if (chat.props["protectContent"]?.jsonPrimitive?.booleanOrNull == true) m.props["protectContent"] = JsonPrimitive(true)
        chat.props.str("autoDeleteSeconds")?.toLongOrNull()?.let { m.props["autoDeleteAt"] = JsonPrimitive(isoIn(it)) }
        return m
    }
}
