/*
 * Keeps one Socket.IO connection per session token, turns server events into typed flows and sends
 * user actions back as socket emits. There are four flows: general events, one-to-one call events,
 * ICE candidates and group call events. Chat messages take a separate path: send methods put a
 * packet into the outbox, the pump coroutine drains it each time `wake` fires, and a message
 * counts as delivered only when it comes back as an incoming message with the same clientId.
 * Server rejections and send timeouts move entries into `failed`, and the saver coroutine writes
 * both maps and the own-comment marks to a per-account file each time `saveWake` fires. A
 * generation counter rises on every connect, so each unconfirmed entry is sent again after a
 * reconnect, and watchAccount reloads or swaps the queue when the signed-in user changes.
 */
package org.lorvavex.app.data

import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.lorvavex.app.R
import org.lorvavex.app.calls.CallEvent
import org.lorvavex.app.calls.CallPeer
import org.lorvavex.app.calls.GroupCallEvent
import org.lorvavex.app.calls.GroupParticipant
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.design.ServerText
import org.lorvavex.app.miniapp.MiniAppEvents
import org.lorvavex.app.ui.common.Notices
import org.json.JSONArray
import org.json.JSONObject
import io.socket.client.Ack
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Shared state has several locks. `outbox` also guards `failed`. `joined`, `threads`,
 * `recentSends`, `ownCommentIds` and `deletionsSeen` each lock on themselves. connect, disconnect,
 * renewToken and the job swap in scheduleRetry lock on the instance.
 */
class SocketClient(
    internal val tokens: TokenStore,
    private val scope: CoroutineScope,
) {
    /**
     * Unknown keys are skipped, and a null or unknown enum value for a field with a default falls
     * back to that default. Extra or changed server fields therefore do not make a decode fail.
     * With explicitNulls off, null fields are left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    /**
     * Every producer uses tryEmit, so the socket thread never suspends here. When all 64 slots are
     * full, the oldest event is dropped, and a slow subscriber loses events rather than blocking
     * delivery.
     */
    private val _events = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<SocketEvent> = _events.asSharedFlow()

    // Звонки — отдельный поток; последнее событие повторяется новому подписчику (replay=1)
    private val _callEvents = MutableSharedFlow<CallEvent>(
        replay = 1, extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val callEvents: SharedFlow<CallEvent> = _callEvents.asSharedFlow()

    // ICE-кандидаты — свой поток, чтобы не вытеснять события звонка из буфера
    private val _iceCandidates = MutableSharedFlow<String>(
        extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val iceCandidates: SharedFlow<String> = _iceCandidates.asSharedFlow()

    // Групповые звонки — отдельный поток
    private val _groupCallEvents = MutableSharedFlow<GroupCallEvent>(
        extraBufferCapacity = 128, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val groupCallEvents: SharedFlow<GroupCallEvent> = _groupCallEvents.asSharedFlow()

    /**
     * connect and renewToken replace this and disconnect clears it. Methods copy it into a local
     * or use `socket?.` once, because another thread can swap it between two reads.
     */
    @Volatile
    private var socket: Socket? = null

    /**
     * Holds the token the current socket was built with. connect and renewToken compare against it
     * to skip a rebuild when the same token already has an active socket.
     */
    @Volatile
    private var socketToken: String? = null

    // Номер подключения: растёт на каждом connect
    @Volatile
    private var generation = 0

    // Аккаунт, чьи файлы очереди сейчас можно писать
    @Volatile
    internal var owner: String? = null

    /**
     * Set from outside. enqueue calls it with the chat id and adds "silent": true to the packet
     * when it returns true, but never for comments. When it is null, nothing is sent silently.
     */
    @Volatile
    var silentFor: ((String) -> Boolean)? = null

    /**
     * Set true on EVENT_CONNECT. Set false on disconnect, on a connect error, and whenever a
     * socket is torn down. botPress and the send-timeout check read it, so a dropped link neither
     * answers bot presses nor rejects unconfirmed sends.
     */
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    // Состояние приложения, которое сообщается серверу при каждом подключении
    @Volatile
    internal var foreground = true
    /**
     * Holds at most one pending delayed reconnect from scheduleRetry. connect and disconnect
     * cancel it, so only one reconnect attempt is ever waiting.
     */
    private var retryJob: Job? = null
    /**
     * Counts scheduleRetry calls since the last successful connect and decides the backoff step.
     * It is reset on connect, on disconnect and when the app returns to the foreground.
     */
    @Volatile
    private var retryAttempt = 0

    /**
     * Нажатие кнопки бота: emit `bot_press`, ответ берётся из ack (`{ok,error?}`) или из
     * `bot_press_done` (`{text?,alert}`), что придёт раньше. Null без подключённого сокета или
     * без ответа за 15 с.
     */
    suspend fun botPress(messageId: String?, buttonId: String?): BotPressAnswer? {
        // The socket is captured once, so the listener is added to and removed from the same
        // instance even if connect swaps the socket in the meantime.
        val s = socket ?: return null
        if (!_connected.value) return null
        // On timeout, withTimeoutOrNull cancels the suspension. That runs invokeOnCancellation,
        // which removes the listener, and then the call returns null.
        return withTimeoutOrNull(BOT_PRESS_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                val cb = object : Emitter.Listener {
                    override fun call(vararg args: Any?) {
                        // A payload that is not a JSON object is ignored. The listener stays
                        // attached and waits for the next bot_press_done.
                        val d = obj(args) ?: return
                        s.off("bot_press_done", this)
                        if (cont.isActive) cont.resume(
                            BotPressAnswer(ok = true, text = text(d, "text"), alert = d.optBoolean("alert", false)),
                        )
                    }
                }
                // The listener is attached before the emit, so a fast reply cannot be missed. The
                // first answer resumes the call, and isActive blocks a second resume.
                s.on("bot_press_done", cb)
                cont.invokeOnCancellation { s.off("bot_press_done", cb) }
                s.emit(
                    "bot_press",
                    JSONObject(mapOf("messageId" to messageId, "buttonId" to buttonId)),
                    Ack { args ->
                        val o = obj(args)
                        // ok is true only when the ack carries a JSON object with "ok": true. A
                        // missing or non-object ack gives ok = false and no error text.
                        val answer = BotPressAnswer(
                            ok = o != null && o.optBoolean("ok", false),
                            error = if (o != null) text(o, "error") else null,
                        )
                        // Removing the listener here stops a later bot_press_done from reaching a
                        // coroutine that has already been resumed.
                        s.off("bot_press_done", cb)
                        if (cont.isActive) cont.resume(answer)
                    },
                )
            }
        }
    }

    // Комнаты чатов и тредов повторно заходим на каждом подключении
    private val joined = mutableSetOf<String>()
    // postId → chatId
    private val threads = LinkedHashMap<String, String>()

    // Исходящие до подтверждения сервером; порядок вставки = порядок отправки
    private val outbox = LinkedHashMap<String, PendingSend>()

    // Отклонённые сервером, ждут повтора или отмены
    private val failed = LinkedHashMap<String, PendingSend>()

    /**
     * Snapshot of the outbox followed by the failed entries, for the UI. Changing the maps does
     * not update it by itself, so every change to them must end in publish or republish.
     */
    private val _queue = MutableStateFlow<List<Queued>>(emptyList())
    val queue: StateFlow<List<Queued>> = _queue.asStateFlow()
    /**
     * Conflated: any number of change signals sent before the saver wakes collapse into one write
     * of the latest state.
     */
    private val saveWake = Channel<Unit>(Channel.CONFLATED)

    // clientId своих комментариев
    private val ownCommentIds = LinkedHashSet<String>()
    /**
     * Holds immutable copies of ownCommentIds. Each change publishes a new set so that collectors
     * notice it.
     */
    private val _ownComments = MutableStateFlow<Set<String>>(emptySet())
    val ownComments: StateFlow<Set<String>> = _ownComments.asStateFlow()

    /**
     * Conflated wake signal for pump. Many sends before drain runs produce a single drain pass,
     * and that pass sends everything pending anyway.
     */
    internal val wake = Channel<Unit>(Channel.CONFLATED)

    // Время недавних отправок — для темпа
    private val recentSends = ArrayDeque<Long>()

    /**
     * These three loops live as long as scope. pump sends the outbox, saver persists it, and
     * watchAccount loads the queue that belongs to the signed-in user.
     */
    init {
        scope.launch { pump() }
        scope.launch { saver() }
        scope.launch { watchAccount() }
    }

    @Synchronized
    fun connect(token: String) {
        if (PhoneMock.active) return
        // A token that TokenStore no longer reports as current is refused. A delayed retry or call
        // reconnect holding an old token therefore cannot replace a newer session.
        if (!tokens.isCurrent(token)) {
            Log.w(TAG, "подключение прежним токеном отклонено")
            return
        }
        val current = socket
        if (current != null) {
            // If the token is the same and the socket is connected or still reconnecting, there is
            // nothing to rebuild.
            if (socketToken == token && current.isActive) return
            // off() runs before disconnect() and removes every listener. The old socket's
            // disconnect and late events then cannot flip _connected or emit into the flows after
            // the new socket takes over.
            current.off()
            current.disconnect()
            socket = null
            _connected.value = false
        }
        // Cancelling the pending retry keeps an older delayed connect from firing on top of the
        // connection being built here.
        retryJob?.cancel()
        retryJob = null
        // Only the websocket transport is used, and the library's own reconnection stays on. The
        // auth map goes with every handshake and carries the token plus fixed client description
        // fields.
        val opts = IO.Options.builder()
            .setTransports(arrayOf("websocket"))
            .setReconnection(true)
            .setAuth(
                mapOf(
                    "token" to token,
                    "platform" to "android",
                    "build" to "24",
                    "alerts" to "comments",
                    "caps" to "bots1,groups1,miniapps1,svc1",
                ),
            )
            .build()
        // The socket is stored before any listener is added. s.connect() is called only at the
        // end, after every handler below is registered, so no early event can arrive without its
        // handler.
        val s = IO.socket(AppConfig.serverUrl, opts)
        socket = s
        socketToken = token

        s.on(Socket.EVENT_CONNECT) { _ ->
            // Новое поколение: всё неподтверждённое будет отправлено заново
            generation++
            retryAttempt = 0
            _connected.value = true
            // app_state is sent on every new connection, because the server learns the foreground
            // state only from these emits.
            s.emit("app_state", JSONObject(mapOf("foreground" to foreground)))
            // Возвращаем комнаты на новом сокете
            synchronized(joined) { joined.toList() }.forEach { s.emit("join_chat", it) }
            synchronized(threads) { threads.toList() }
                .forEach { (postId, chatId) -> s.emit("join_thread", threadPayload(chatId, postId)) }
            // After generation++, no outbox entry has emittedOn equal to the new value. This wake
            // therefore makes drain resend every unconfirmed entry in queue order.
            wake.trySend(Unit)
        }
        s.on(Socket.EVENT_DISCONNECT) {
            _connected.value = false
        }
        // Every connect error clears _connected. The client's own retry takes over only when the
        // socket is no longer active, and it reuses the token this socket was built with.
        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            _connected.value = false
            Log.w(TAG, "сокет не подключился: ${args.firstOrNull()}")
            // Встроенное переподключение сдалось — планируем своё
            if (!s.isActive) scheduleRetry(token)
        }
        // new_message, new_comment and scheduled_delivered all go through onIncoming. onIncoming
        // emits the event and also confirms a matching outbox or failed entry.
        s.on("new_message") { args -> decode<Message>(args)?.let { onIncoming(it) } }
        // Here the message sits under a "message" key. A missing key or a failed decode drops the
        // event without logging.
        s.on("new_comment") { args ->
            val d = obj(args) ?: return@on
            d.optJSONObject("message")?.let {
                runCatching { json.decodeFromString(Message.serializer(), it.toString()) }.getOrNull()
            }?.let(::onIncoming)
        }
        s.on("scheduled_delivered") { args -> decode<Message>(args)?.let(::onIncoming) }
        // Отказ сервера: либо откладываем при ограничении частоты, либо снимаем исходящее
        s.on("error") { args ->
            val d = obj(args)
            // The reason comes from the object's "message" field or, failing that, from a bare
            // string argument. With neither, this handler ignores the event entirely.
            val reason: String = (d?.optString("message")?.takeIf { it.isNotBlank() })
                ?: (args.firstOrNull() as? String)?.takeIf { it.isNotBlank() }
                ?: return@on
            val code = d?.optString("code")?.takeIf { it.isNotBlank() }
            val clientId = d?.optString("clientId")?.takeIf { it.isNotBlank() }
            // A missing, zero or negative retryAfterMs becomes 0, and retryLater then waits at
            // least RATE_PAUSE_MS per attempt.
            val retryAfterMs = d?.optLong("retryAfterMs", 0L)?.takeIf { it > 0 } ?: 0L
            // A rate limit on an error that names a clientId is retried while attempts remain.
            // Once retryLater returns false, the error falls through and is treated like any other
            // rejection.
            if (clientId != null && isRateLimit(code, reason) && retryLater(clientId, retryAfterMs)) return@on
            val human = ServerText.translate(reason)
            // When takeRejected returns an entry, reject decides whether it waits in failed. The
            // ServerError event is emitted in every case, carrying the outgoing message only when
            // an entry was found.
            val who = synchronized(outbox) { outbox.takeRejected(clientId) }
            if (who != null) reject(who, human)
            emit(SocketEvent.ServerError(human, code, who?.outgoing))
        }
        s.on("message_edited") { args -> decode<Message>(args)?.let { emit(SocketEvent.MessageEdited(it)) } }
        // An answer without a chatId or messageId is dropped. A missing buttonId becomes an empty
        // string rather than null.
        s.on("bot_callback_answer") { args ->
            val d = obj(args) ?: return@on
            val chatId = text(d, "chatId") ?: return@on
            val messageId = text(d, "messageId") ?: return@on
            emit(
                SocketEvent.BotAnswer(
                    BotCallbackAnswer(
                        chatId = chatId,
                        messageId = messageId,
                        buttonId = text(d, "buttonId").orEmpty(),
                        botId = text(d, "botId"),
                        botName = text(d, "botName"),
                        text = text(d, "text"),
                        alert = d.optBoolean("alert", false),
                    ),
                ),
            )
        }
        s.on("post_comments") { args ->
            val d = obj(args) ?: return@on
            val postId = d.optString("messageId").takeIf { it.isNotEmpty() } ?: return@on
            // The has check stops a missing count from being read by optInt as 0 and wiping a real
            // count.
            if (!d.has("count")) return@on
            emit(SocketEvent.PostComments(d.optString("chatId"), postId, d.optInt("count")))
        }
        // Просмотры постов приходят пачкой
        s.on("post_views") { args ->
            val d = obj(args) ?: return@on
            val chatId = d.optString("chatId")
            val posts = d.optJSONArray("posts") ?: return@on
            // Each post in the batch becomes its own PostViews event. Items that are not objects,
            // or that lack a messageId or a views field, are skipped, and the rest still go out.
            for (i in 0 until posts.length()) {
                val p = posts.optJSONObject(i) ?: continue
                val postId = p.optString("messageId").takeIf { it.isNotEmpty() } ?: continue
                if (!p.has("views")) continue
                emit(SocketEvent.PostViews(chatId, postId, p.optInt("views")))
            }
        }
        // commentAlert returns null when the chat or post is missing, and the `?: return@on` then
        // emits nothing.
        s.on("comment_alert") { args ->
            val d = obj(args) ?: return@on
            emit(
                commentAlert(
                    chatId = text(d, "chatId"),
                    postId = text(d, "postId"),
                    title = text(d, "title"),
                    body = text(d, "body"),
                    channel = text(d, "channel"),
                ) ?: return@on,
            )
        }
        s.on("poll_updated") { args ->
            val d = args.firstOrNull() as? JSONObject ?: return@on
            val messageId = d.optString("messageId").takeIf { it.isNotEmpty() } ?: return@on
            val poll = d.optJSONObject("poll") ?: return@on
            // A poll that fails to decode drops the whole event, even when the messageId is
            // present.
            runCatching {
                json.decodeFromString(Poll.serializer(), poll.toString())
            }.getOrNull()?.let { emit(SocketEvent.PollUpdated(messageId, it)) }
        }
        s.on("message_deleted") { args ->
            val d = obj(args) ?: return@on
            // Missing fields become empty strings through optString, so the event is emitted even
            // without ids.
            emit(SocketEvent.MessageDeleted(d.optString("chatId"), d.optString("messageId")))
        }
        s.on("messages_read") { args ->
            val d = obj(args) ?: return@on
            emit(SocketEvent.MessagesRead(chatId = d.optString("chatId"), userId = d.optString("userId")))
        }
        // These five events only signal that a chat must be reloaded. chatChanged takes the id
        // from "chatId", falling back to "id".
        s.on("chat_role_changed") { args -> chatChanged(args) }
        s.on("chat_policy_changed") { args -> chatChanged(args) }
        s.on("auto_delete_changed") { args -> chatChanged(args) }
        s.on("chat_theme") { args -> chatChanged(args) }
        s.on("chat_bots_changed") { args -> chatChanged(args) }
        s.on("invite_links_changed") { args ->
            val d = obj(args) ?: return@on
            emit(SocketEvent.InviteLinksChanged(text(d, "chatId") ?: return@on))
        }
        s.on("invite_link_used") { args ->
            val d = obj(args) ?: return@on
            emit(
                SocketEvent.InviteLinkUsed(
                    chatId = text(d, "chatId") ?: return@on,
                    inviteId = text(d, "inviteId") ?: return@on,
                    uses = d.optInt("uses", 0),
                ),
            )
        }
        // The two booleans are null when their key is absent, so a partial update does not reset
        // them to false. A ChatChanged event follows for listeners that only reload.
        s.on("chat_updated") { args ->
            val d = obj(args) ?: return@on
            val chatId = text(d, "chatId") ?: return@on
            emit(
                SocketEvent.ChatUpdated(
                    chatId = chatId,
                    name = text(d, "name"),
                    avatar = text(d, "avatar"),
                    about = text(d, "about"),
                    publicName = text(d, "publicName"),
                    joinByRequest = if (d.has("joinByRequest")) d.optBoolean("joinByRequest") else null,
                    protectContent = if (d.has("protectContent")) d.optBoolean("protectContent") else null,
                ),
            )
            emit(SocketEvent.ChatChanged(chatId))
        }
        // A negative pending count from the server is clamped to 0.
        s.on("join_requests_changed") { args ->
            val d = obj(args) ?: return@on
            emit(
                SocketEvent.JoinRequestsChanged(
                    chatId = text(d, "chatId") ?: return@on,
                    pending = d.optInt("pending", 0).coerceAtLeast(0),
                ),
            )
        }
        s.on("join_request_decided") { args ->
            val d = obj(args) ?: return@on
            emit(
                SocketEvent.JoinRequestDecided(
                    chatId = text(d, "chatId") ?: return@on,
                    approved = d.optBoolean("approved", false),
                ),
            )
        }
        // Удаление чата может прийти двумя событиями — сообщаем один раз
        s.on("chat_deleted") { args ->
            val d = obj(args) ?: return@on
            val id = text(d, "chatId") ?: return@on
            // firstDeletion returns true only once per chat id. Whichever of chat_deleted and
            // removed_from_chat arrives second emits nothing.
            if (firstDeletion(id)) emit(SocketEvent.ChatDeleted(id, text(d, "reason")))
        }
        s.on("removed_from_chat") { args ->
            val d = obj(args) ?: return@on
            // Only a removal with reason "deleted" is reported here as a deletion. Other removals
            // emit no event from this handler.
            if (text(d, "reason") == "deleted") {
                val id = text(d, "chatId") ?: return@on
                if (firstDeletion(id)) emit(SocketEvent.ChatDeleted(id, null))
            }
        }
        // This event bypasses the events flow and goes straight to MiniAppEvents.
        s.on("miniapp_closed") { args ->
            val d = obj(args) ?: return@on
            MiniAppEvents.closed(
                appId = d.optString("appId"),
                reason = d.optString("reason"),
            )
        }
        // The typing, reaction, presence and unpin handlers do not check their fields. Missing
        // values arrive as empty strings, and only a non-object payload is dropped.
        s.on("user_typing") { args -> obj(args)?.let { emit(SocketEvent.Typing(it.optString("chatId"), it.optString("userId"), true)) } }
        s.on("user_stopped_typing") { args -> obj(args)?.let { emit(SocketEvent.Typing(it.optString("chatId"), it.optString("userId"), false)) } }
        s.on("reaction_added") { args -> obj(args)?.let { emit(SocketEvent.ReactionChanged(it.optString("chatId"), it.optString("messageId"), it.optString("emoji"), it.optString("userId"), true)) } }
        s.on("reaction_removed") { args -> obj(args)?.let { emit(SocketEvent.ReactionChanged(it.optString("chatId"), it.optString("messageId"), it.optString("emoji"), it.optString("userId"), false)) } }
        // Закрепление несёт снимок сообщения, если сервер его прислал
        s.on("message_pinned") { args ->
            val d = obj(args) ?: return@on
            val message = d.optJSONObject("message")?.let {
                runCatching { json.decodeFromString(Message.serializer(), it.toString()) }.getOrNull()
            }
            // The id is taken from the decoded snapshot first. If the snapshot is absent or fails
            // to decode, the plain messageId field is used. With neither, the event is dropped.
            val id = message?.id ?: d.optString("messageId").takeIf { it.isNotEmpty() } ?: return@on
            emit(SocketEvent.PinChanged(d.optString("chatId"), id, true, message))
        }
        s.on("message_unpinned") { args -> obj(args)?.let { emit(SocketEvent.PinChanged(it.optString("chatId"), it.optString("messageId"), false)) } }
        s.on("messages_deleted") { args ->
            val d = obj(args) ?: return@on
            val arr = d.optJSONArray("messageIds") ?: return@on
            // Array items that are missing or not strings come through as whatever optString
            // returns for them.
            emit(SocketEvent.MessagesDeleted(d.optString("chatId"), (0 until arr.length()).map { arr.optString(it) }))
        }
        // Скрытые сообщения обрабатываются как удалённые
        s.on("messages_hidden") { args ->
            val d = obj(args) ?: return@on
            val arr = d.optJSONArray("messageIds") ?: return@on
            emit(SocketEvent.MessagesDeleted(d.optString("chatId"), (0 until arr.length()).map { arr.optString(it) }))
        }
        s.on("user_online") { args -> obj(args)?.let { emit(SocketEvent.Presence(it.optString("userId"), true)) } }
        s.on("user_offline") { args -> obj(args)?.let { emit(SocketEvent.Presence(it.optString("userId"), false)) } }
        // mutedUntil is null when it is missing, JSON null or blank.
        s.on("chat_muted") { args -> obj(args)?.let { emit(SocketEvent.ChatMuted(it.optString("chatId"), it.optBoolean("isMuted"), text(it, "mutedUntil"))) } }
        s.on("chats_unmuted") { emit(SocketEvent.ChatsUnmuted) }
        s.on("settings_changed") { args ->
            val d = obj(args) ?: return@on
            // value is converted from org.json into a kotlinx JsonObject, and is null when it is
            // not an object. version is 0 when missing.
            emit(SocketEvent.SettingsChanged(d.optString("key"), jsonObject(d, "value"), d.optInt("version", 0)))
        }
        s.on("privacy_changed") { args ->
            val d = obj(args) ?: return@on
            val rule = d.optJSONObject("rule")?.let {
                runCatching { json.decodeFromString(PrivacyRule.serializer(), it.toString()) }.getOrNull()
            }
            // The rule, or null when it is missing or fails to decode, goes to P2pCache before the
            // event is emitted.
            P2pCache.changed(d.optString("key"), rule)
            emit(SocketEvent.PrivacyChanged(d.optString("key"), rule))
        }
        s.on("drafts_cleared") { emit(SocketEvent.DraftsCleared) }
        // userId looks in the "from" object first and then in a top-level userId; the friend event
        // is emitted even when both are missing.
        s.on("friend_request_received") { args -> emit(SocketEvent.FriendsChanged(FriendChange.RequestReceived, userId(args))) }
        s.on("friend_request_accepted") { args -> emit(SocketEvent.FriendsChanged(FriendChange.RequestAccepted, userId(args))) }
        s.on("friend_removed") { args -> emit(SocketEvent.FriendsChanged(FriendChange.Removed, userId(args))) }
        // Звонки 1:1 идут в callEvents, а не в SocketEvent
        s.on("call_incoming") { args ->
            obj(args)?.let {
                // When callerInfo has no non-blank displayName, the string resource fallback is
                // used as the name. The chat id becomes null when blank, and only callType "video"
                // marks a video call.
                val ci = it.optJSONObject("callerInfo")
                _callEvents.tryEmit(CallEvent.Incoming(
                    CallPeer(
                        it.optString("from"),
                        ci?.optString("displayName")?.takeIf(String::isNotBlank)
                            ?: text(R.string.push_call_fallback, "Звонок"),
                        it.optString("callType") == "video",
                        it.optString("chatId").takeIf(String::isNotBlank),
                    ),
                    it.optString("callId"),
                    it.optJSONObject("offer")?.toString(),
                ))
            }
        }
        // These call handlers use `obj(args).let`, not `?.let`, so a missing or non-object payload
        // still emits the event. Its fields are then null, taken from callText.
        s.on("call_ringing") { args -> _callEvents.tryEmit(CallEvent.Ringing(obj(args).callText("targetUserId"))) }
        s.on("call_answered") { args -> obj(args).let { _callEvents.tryEmit(CallEvent.Answered(it.callText("from"), it?.optJSONObject("answer")?.toString())) } }
        s.on("call_declined") { args -> obj(args).let { _callEvents.tryEmit(CallEvent.Declined(it.callText("from"), it.callText("callId"))) } }
        s.on("call_ended") { args -> obj(args).let { _callEvents.tryEmit(CallEvent.Ended(it.callText("from"), it.callText("callId"))) } }
        s.on("call_unavailable") { args -> obj(args).let { _callEvents.tryEmit(CallEvent.Unavailable(it.callText("targetUserId"), it.callText("reason"))) } }
        s.on("call_not_reached") { args -> _callEvents.tryEmit(CallEvent.NotReached(obj(args).callText("targetUserId"))) }
        // Звонок принят или отклонён на другом устройстве
        s.on("call_handled_elsewhere") { args -> obj(args).let { _callEvents.tryEmit(CallEvent.HandledElsewhere(it.callText("from"), it.callText("callId"), it.callText("outcome") != "declined")) } }
        s.on("renegotiate") { args -> obj(args).let { _callEvents.tryEmit(CallEvent.Renegotiate(it.callText("from"), it?.optJSONObject("offer")?.toString())) } }
        s.on("renegotiate_answer") { args -> obj(args).let { _callEvents.tryEmit(CallEvent.RenegotiateAnswer(it.callText("from"), it?.optJSONObject("answer")?.toString())) } }
        s.on("call_restart_request") { args -> _callEvents.tryEmit(CallEvent.RestartRequest(obj(args).callText("from"))) }
        // Unlike the call handlers above, camera, screen and quality events need a JSON object.
        // Missing flags default to false and a missing maxHeight defaults to 0.
        s.on("call_camera") { args ->
            val d = obj(args) ?: return@on
            _callEvents.tryEmit(CallEvent.Camera(d.callText("from"), d.optBoolean("on", false)))
        }
        s.on("call_screen") { args ->
            val d = obj(args) ?: return@on
            _callEvents.tryEmit(CallEvent.Screen(d.callText("from"), d.optBoolean("on", false)))
        }
        s.on("call_quality") { args ->
            val d = obj(args) ?: return@on
            _callEvents.tryEmit(CallEvent.Quality(d.callText("from"), d.optInt("maxHeight", 0)))
        }
        // Only the "candidate" object goes to iceCandidates, as JSON text. The sender is not
        // included.
        s.on("ice_candidate") { args -> obj(args)?.let { it.optJSONObject("candidate")?.let { c -> _iceCandidates.tryEmit(c.toString()) } } }
        // Сверка ключей звонка
        s.on("call_keycheck") { args ->
            val d = obj(args) ?: return@on
            // The key check version defaults to 0, and the ok flag defaults to false when absent.
            _callEvents.tryEmit(CallEvent.KeyCheck(d.callText("from"), d.optInt("v", 0), d.callText("n"), d.optBoolean("ok", false)))
        }
        // Групповые звонки
        s.on("group_call_active") { args ->
            val d = obj(args) ?: return@on
            val chatId = d.optString("chatId").takeIf(String::isNotBlank) ?: return@on
            // A blank chat id drops the event. textList leaves out blank or missing participant
            // ids.
            _groupCallEvents.tryEmit(GroupCallEvent.Active(chatId, d.textList("participants")))
        }
        s.on("group_call_participants") { args ->
            val d = obj(args) ?: return@on
            val chatId = d.optString("chatId").takeIf(String::isNotBlank) ?: return@on
            val arr = d.optJSONArray("participants")
            // Participants without a non-blank id are skipped. A missing array gives an empty
            // list, which is still emitted.
            val people = buildList {
                for (i in 0 until (arr?.length() ?: 0)) {
                    val item = arr?.optJSONObject(i) ?: continue
                    item.groupParticipant()?.let(::add)
                }
            }
            _groupCallEvents.tryEmit(GroupCallEvent.Participants(chatId, people))
        }
        s.on("group_call_user_joined") { args ->
            obj(args)?.let { d ->
                val chatId = d.optString("chatId").takeIf { it.isNotBlank() } ?: return@let
                // Without a usable userInfo, a bare participant with empty names is built from
                // userId. Even that fallback is dropped when its id is blank.
                val person = d.optJSONObject("userInfo")?.groupParticipant()
                    ?: GroupParticipant(d.optString("userId"), "", "", null)
                if (person.userId.isNotBlank()) {
                    _groupCallEvents.tryEmit(GroupCallEvent.UserJoined(chatId, person))
                }
            }
        }
        s.on("group_call_user_left") { args ->
            obj(args)?.let { d ->
                val chatId = d.optString("chatId").takeIf { it.isNotBlank() } ?: return@let
                val userId = d.optString("userId").takeIf { it.isNotBlank() } ?: return@let
                _groupCallEvents.tryEmit(GroupCallEvent.UserLeft(chatId, userId))
            }
        }
        // The offer, answer, candidate and renegotiate handlers each need a non-blank chat id, a
        // sender and their payload object. If any is missing, nothing is emitted.
        s.on("group_call_offer") { args ->
            obj(args)?.let { d ->
                val chatId = d.optString("chatId").takeIf { it.isNotBlank() } ?: return@let
                val userId = d.callText("from") ?: return@let
                d.optJSONObject("offer")?.toString()?.let {
                    _groupCallEvents.tryEmit(GroupCallEvent.Offer(chatId, userId, it))
                }
            }
        }
        s.on("group_call_answer") { args ->
            obj(args)?.let { d ->
                val chatId = d.optString("chatId").takeIf { it.isNotBlank() } ?: return@let
                val userId = d.callText("from") ?: return@let
                d.optJSONObject("answer")?.toString()?.let {
                    _groupCallEvents.tryEmit(GroupCallEvent.Answer(chatId, userId, it))
                }
            }
        }
        s.on("group_ice_candidate") { args ->
            obj(args)?.let { d ->
                val chatId = d.optString("chatId").takeIf { it.isNotBlank() } ?: return@let
                val userId = d.callText("from") ?: return@let
                d.optJSONObject("candidate")?.toString()?.let {
                    _groupCallEvents.tryEmit(GroupCallEvent.Candidate(chatId, userId, it))
                }
            }
        }
        s.on("group_call_renegotiate") { args ->
            obj(args)?.let { d ->
                val chatId = d.optString("chatId").takeIf { it.isNotBlank() } ?: return@let
                val userId = d.callText("from") ?: return@let
                d.optJSONObject("offer")?.toString()?.let {
                    _groupCallEvents.tryEmit(GroupCallEvent.Renegotiate(chatId, userId, it))
                }
            }
        }
        s.on("group_call_renegotiate_answer") { args ->
            obj(args)?.let { d ->
                val chatId = d.optString("chatId").takeIf { it.isNotBlank() } ?: return@let
                val userId = d.callText("from") ?: return@let
                d.optJSONObject("answer")?.toString()?.let {
                    _groupCallEvents.tryEmit(GroupCallEvent.RenegotiateAnswer(chatId, userId, it))
                }
            }
        }
        s.on("group_call_quality") { args ->
            obj(args)?.let { d ->
                val chatId = d.optString("chatId").takeIf { it.isNotBlank() } ?: return@let
                val userId = d.callText("from") ?: return@let
                _groupCallEvents.tryEmit(GroupCallEvent.Quality(chatId, userId, d.optInt("maxHeight", 0)))
            }
        }
        s.on("group_call_video_state") { args ->
            obj(args)?.let { d ->
                val chatId = d.optString("chatId").takeIf { it.isNotBlank() } ?: return@let
                val userId = d.callText("from") ?: return@let
                _groupCallEvents.tryEmit(GroupCallEvent.VideoState(chatId, userId, d.optBoolean("paused", false)))
            }
        }
        s.on("group_call_screen") { args ->
            obj(args)?.let { d ->
                val chatId = d.optString("chatId").takeIf { it.isNotBlank() } ?: return@let
                val userId = d.callText("from") ?: return@let
                _groupCallEvents.tryEmit(GroupCallEvent.Screen(chatId, userId, d.optBoolean("on", false)))
            }
        }
        s.on("group_call_full") { args ->
            obj(args)?.let { d ->
                val chatId = d.optString("chatId").takeIf { it.isNotBlank() } ?: return@let
                // Any kind other than "video", including a missing kind, is reported with video =
                // false.
                val video = d.optString("kind") == "video"
                _groupCallEvents.tryEmit(GroupCallEvent.Full(chatId, video))
            }
        }
        // Отказ во входе в групповой звонок
        s.on("error") { args ->
            val d = obj(args)
            // Both listeners registered for "error" run on every such event. This one reacts only
            // to a failed group_call_join, and the first listener still handles the same event
            // through its message.
            if (d?.optString("event") == "group_call_join") {
                _groupCallEvents.tryEmit(GroupCallEvent.NoAccess)
            }
        }
        // Called last, after every listener above is in place.
        s.connect()
    }

    /**
     * The plain emit methods below do nothing when no socket exists. They do not go through the
     * outbox, so they are never retried, paced or saved.
     */
    fun addReaction(chatId: String, messageId: String, emoji: String) {
        socket?.emit("add_reaction", JSONObject(mapOf("chatId" to chatId, "messageId" to messageId, "emoji" to emoji)))
    }

    fun removeReaction(chatId: String, messageId: String, emoji: String) {
        socket?.emit("remove_reaction", JSONObject(mapOf("chatId" to chatId, "messageId" to messageId, "emoji" to emoji)))
    }

    fun editMessage(chatId: String, messageId: String, content: String) {
        socket?.emit("edit_message", JSONObject(mapOf("chatId" to chatId, "messageId" to messageId, "content" to content)))
    }

    fun deleteMessage(chatId: String, messageId: String) {
        socket?.emit("delete_message", JSONObject(mapOf("chatId" to chatId, "messageId" to messageId)))
    }

    /**
     * forEveryone is sent as "deleteForAll", and all ids go in one emit with no batching.
     */
    fun deleteMessages(chatId: String, messageIds: List<String>, forEveryone: Boolean) {
        socket?.emit(
            "delete_messages",
            JSONObject(
                mapOf(
                    "chatId" to chatId,
                    "messageIds" to JSONArray(messageIds),
                    "deleteForAll" to forEveryone,
                ),
            ),
        )
    }

    fun pinMessage(chatId: String, messageId: String) {
        socket?.emit("pin_message", JSONObject(mapOf("chatId" to chatId, "messageId" to messageId)))
    }

    fun unpinMessage(chatId: String, messageId: String) {
        socket?.emit("unpin_message", JSONObject(mapOf("chatId" to chatId, "messageId" to messageId)))
    }

    fun friendRequestSent(friendId: String) {
        socket?.emit("friend_request", JSONObject(mapOf("friendId" to friendId)))
    }

    fun friendAccepted(friendId: String) {
        socket?.emit("friend_accepted", JSONObject(mapOf("friendId" to friendId)))
    }

    fun friendRemoved(friendId: String) {
        socket?.emit("friend_removed", JSONObject(mapOf("friendId" to friendId)))
    }

    /**
     * A location goes through the outbox like a message. mayStayFailed never keeps locations, so a
     * rejected one is dropped instead of waiting in failed.
     */
    fun sendLocation(
        chatId: String,
        latitude: Double,
        longitude: Double,
        accuracy: Double?,
        title: String?,
        liveMinutes: Int?,
        replyToId: String? = null,
    ) {
        val location = JSONObject().apply {
            put("latitude", latitude)
            put("longitude", longitude)
            if (accuracy != null) put("accuracy", accuracy)
            if (title != null) put("title", title)
            if (liveMinutes != null) put("liveMinutes", liveMinutes)
        }
        val obj = JSONObject().apply {
            put("chatId", chatId)
            put("type", "location")
            put("location", location)
            if (replyToId != null) put("replyToId", replyToId)
        }
        enqueue(obj, Outgoing(newClientId(), chatId, "location", null, replyToId))
    }

    fun updateLocation(chatId: String, messageId: String, latitude: Double, longitude: Double) {
        socket?.emit(
            "location_update",
            JSONObject(
                mapOf(
                    "chatId" to chatId,
                    "messageId" to messageId,
                    "latitude" to latitude,
                    "longitude" to longitude,
                ),
            ),
        )
    }

    fun stopLocation(chatId: String, messageId: String) {
        socket?.emit("location_stop", JSONObject(mapOf("chatId" to chatId, "messageId" to messageId)))
    }

    /**
     * The checklist travels through the outbox with its title as the Outgoing content. Like polls
     * and locations, it is dropped when the server rejects it.
     */
    fun sendChecklist(
        chatId: String,
        title: String,
        items: List<String>,
        othersCanAdd: Boolean,
        othersCanCheck: Boolean,
        replyToId: String? = null,
    ) {
        val checklist = JSONObject().apply {
            put("title", title)
            put("items", JSONArray(items))
            put("othersCanAdd", othersCanAdd)
            put("othersCanCheck", othersCanCheck)
        }
        val obj = JSONObject().apply {
            put("chatId", chatId)
            put("type", "checklist")
            put("checklist", checklist)
            if (replyToId != null) put("replyToId", replyToId)
        }
        enqueue(obj, Outgoing(newClientId(), chatId, "checklist", title, replyToId))
    }

    /**
     * A sticker is sent as an image in media with empty content. Its Outgoing carries that
     * attachment, so a rejected sticker can stay in failed for a retry.
     */
    fun sendSticker(chatId: String, url: String, replyToId: String? = null) {
        val media = JSONArray().apply {
            put(JSONObject(mapOf("type" to "image", "url" to url, "filename" to "sticker.png")))
        }
        val obj = JSONObject().apply {
            put("chatId", chatId)
            put("type", "sticker")
            put("content", "")
            put("media", media)
            if (replyToId != null) put("replyToId", replyToId)
        }
        enqueue(
            obj,
            Outgoing(
                newClientId(), chatId, "sticker", null, replyToId, null,
                listOf(Attachment(url, "image", "sticker.png")),
            ),
        )
    }

    /**
     * The question is sent as content. Polls are never kept after a rejection, so a refused poll
     * is dropped.
     */
    fun sendPoll(
        chatId: String,
        question: String,
        options: List<String>,
        multiple: Boolean,
        anonymous: Boolean,
        replyToId: String? = null,
    ) {
        val poll = JSONObject().apply {
            put("options", JSONArray(options))
            put("multiple", multiple)
            put("anonymous", anonymous)
        }
        val obj = JSONObject().apply {
            put("chatId", chatId)
            put("type", "poll")
            put("content", question)
            put("poll", poll)
            if (replyToId != null) put("replyToId", replyToId)
        }
        enqueue(obj, Outgoing(newClientId(), chatId, "poll", question, replyToId))
    }

    fun votePoll(messageId: String, optionId: String) {
        socket?.emit("poll_vote", JSONObject(mapOf("messageId" to messageId, "optionId" to optionId)))
    }

    fun closePoll(messageId: String) {
        socket?.emit("poll_close", JSONObject(mapOf("messageId" to messageId)))
    }

    fun toggleChecklistItem(chatId: String, messageId: String, itemId: String, done: Boolean) {
        socket?.emit(
            "checklist_toggle",
            JSONObject(mapOf("chatId" to chatId, "messageId" to messageId, "itemId" to itemId, "done" to done)),
        )
    }

    fun addChecklistItem(chatId: String, messageId: String, text: String) {
        socket?.emit("checklist_add", JSONObject(mapOf("chatId" to chatId, "messageId" to messageId, "text" to text)))
    }

    /**
     * The offer string is parsed with JSONObject, which throws JSONException on malformed text
     * before anything is sent. callAnswer, sendIceCandidate, renegotiate and the group signalling
     * methods parse their strings the same way.
     */
    fun callOffer(targetUserId: String, video: Boolean, chatId: String?, offer: String? = null) {
        val obj = JSONObject().apply {
            put("targetUserId", targetUserId)
            put("callType", if (video) "video" else "voice")
            if (chatId != null) put("chatId", chatId)
            if (offer != null) put("offer", JSONObject(offer))
        }
        socket?.emit("call_offer", obj)
    }

    fun callAnswer(targetUserId: String, answer: String? = null) {
        val obj = JSONObject().apply {
            put("targetUserId", targetUserId)
            if (answer != null) put("answer", JSONObject(answer))
        }
        socket?.emit("call_answer", obj)
    }

    fun callDecline(targetUserId: String) {
        socket?.emit("call_decline", JSONObject(mapOf("targetUserId" to targetUserId)))
    }

    fun callEnd(targetUserId: String) {
        socket?.emit("call_end", JSONObject(mapOf("targetUserId" to targetUserId)))
    }

    fun sendIceCandidate(targetUserId: String, candidate: String) {
        val obj = JSONObject().apply {
            put("targetUserId", targetUserId)
            put("candidate", JSONObject(candidate))
        }
        socket?.emit("ice_candidate", obj)
    }

    fun callReached(callId: String) {
        socket?.emit("call_reached", JSONObject(mapOf("callId" to callId)))
    }

    fun callRestartRequest(targetUserId: String) {
        socket?.emit("call_restart_request", JSONObject(mapOf("targetUserId" to targetUserId)))
    }

    /**
     * v is always 1. n is added only when reveal is given, and ok only when it is true.
     */
    fun callKeyCheck(targetUserId: String, reveal: String? = null, ok: Boolean = false) {
        val obj = JSONObject().apply {
            put("targetUserId", targetUserId)
            put("v", 1)
            if (reveal != null) put("n", reveal)
            if (ok) put("ok", true)
        }
        socket?.emit("call_keycheck", obj)
    }

    fun renegotiate(targetUserId: String, offer: String) {
        val obj = JSONObject().apply {
            put("targetUserId", targetUserId)
            put("offer", JSONObject(offer))
        }
        socket?.emit("renegotiate", obj)
    }

    fun renegotiateAnswer(targetUserId: String, answer: String) {
        val obj = JSONObject().apply {
            put("targetUserId", targetUserId)
            put("answer", JSONObject(answer))
        }
        socket?.emit("renegotiate_answer", obj)
    }

    fun callCamera(targetUserId: String, on: Boolean) {
        socket?.emit("call_camera", JSONObject(mapOf("targetUserId" to targetUserId, "on" to on)))
    }

    fun callScreen(targetUserId: String, on: Boolean) {
        socket?.emit("call_screen", JSONObject(mapOf("targetUserId" to targetUserId, "on" to on)))
    }

    fun callQuality(targetUserId: String, maxHeight: Int) {
        socket?.emit("call_quality", JSONObject(mapOf("targetUserId" to targetUserId, "maxHeight" to maxHeight)))
    }

    fun groupCallJoin(chatId: String, video: Boolean) {
        socket?.emit(
            "group_call_join",
            JSONObject(mapOf("chatId" to chatId, "callType" to if (video) "video" else "voice")),
        )
    }

    fun groupCallLeave(chatId: String) {
        socket?.emit("group_call_leave", JSONObject(mapOf("chatId" to chatId)))
    }

    fun groupCallStatus(chatId: String) {
        socket?.emit("group_call_status", JSONObject(mapOf("chatId" to chatId)))
    }

    fun groupCallOffer(chatId: String, targetUserId: String, offer: String) {
        socket?.emit(
            "group_call_offer",
            JSONObject().apply {
                put("chatId", chatId)
                put("targetUserId", targetUserId)
                put("offer", JSONObject(offer))
            },
        )
    }

    fun groupCallAnswer(chatId: String, targetUserId: String, answer: String) {
        socket?.emit(
            "group_call_answer",
            JSONObject().apply {
                put("chatId", chatId)
                put("targetUserId", targetUserId)
                put("answer", JSONObject(answer))
            },
        )
    }

    fun groupIceCandidate(chatId: String, targetUserId: String, candidate: String) {
        socket?.emit(
            "group_ice_candidate",
            JSONObject().apply {
                put("chatId", chatId)
                put("targetUserId", targetUserId)
                put("candidate", JSONObject(candidate))
            },
        )
    }

    fun groupCallRenegotiateAnswer(chatId: String, targetUserId: String, answer: String) {
        socket?.emit(
            "group_call_renegotiate_answer",
            JSONObject().apply {
                put("chatId", chatId)
                put("targetUserId", targetUserId)
                put("answer", JSONObject(answer))
            },
        )
    }

    fun groupCallQuality(chatId: String, targetUserId: String, maxHeight: Int) {
        socket?.emit(
            "group_call_quality",
            JSONObject(mapOf("chatId" to chatId, "targetUserId" to targetUserId, "maxHeight" to maxHeight)),
        )
    }

    fun groupCallScreen(chatId: String, on: Boolean) {
        socket?.emit("group_call_screen", JSONObject(mapOf("chatId" to chatId, "on" to on)))
    }

    /**
     * A null receiver, a missing key and a blank value all give null.
     */
    private fun JSONObject?.callText(key: String): String? =
        this?.optString(key)?.takeIf { it.isNotBlank() }

    /**
     * Blank or missing items are left out, so the list can be shorter than the array.
     */
    private fun JSONObject.textList(key: String): List<String> {
        val arr = optJSONArray(key) ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                arr.optString(i).takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }

    private fun JSONObject.groupParticipant(): GroupParticipant? {
        // An entry without a non-blank id returns null, and callers skip it.
        val id = optString("id").takeIf { it.isNotBlank() } ?: return null
        val displayName = optString("displayName").orEmpty()
        val username = optString("username").orEmpty()
        // Сервер может прислать строку "null" вместо отсутствующего аватара
        val avatar = optString("avatar").takeIf { it.isNotBlank() && it != "null" }
        return GroupParticipant(id, displayName, username, avatar)
    }

    /**
     * Ends the session. It cancels retries, drops the socket along with its listeners, forgets
     * joined chats and clears the outbox. threads and failed are left as they are, and republish
     * updates the queue without scheduling a save.
     */
    @Synchronized
    fun disconnect() {
        retryJob?.cancel()
        retryJob = null
        retryAttempt = 0
        socket?.off()
        socket?.disconnect()
        socket = null
        socketToken = null
        _connected.value = false
        synchronized(joined) { joined.clear() }
        synchronized(outbox) { outbox.clear() }
        republish()
    }

    @Synchronized
    fun renewToken(token: String) {
        // When no socket exists, nothing happens, so this only replaces a live session. connect
        // then refuses a token that is not current, and in that case no socket is left.
        val current = socket ?: return
        if (socketToken == token && current.isActive) return
        current.off()
        current.disconnect()
        socket = null
        _connected.value = false
        connect(token)
    }

    // Повтор подключения с экспоненциальной паузой
    private fun scheduleRetry(token: String) {
        // In the background, reconnecting waits for the foreground unless background refresh is on.
        if (!foreground && !backgroundRefresh) return
        // Attempts 0 to 13 are scheduled. The fourteenth call since the last reset returns without
        // scheduling anything.
        val attempt = retryAttempt++
        if (attempt >= RETRY_LIMIT) return
        // The shift is capped at 5. Attempts 0 to 4 wait 2 s, 4 s, 8 s, 16 s and 32 s. From
        // attempt 5 on, 64 s is cut to RETRY_MAX_MS, which is 60 s.
        val delayMs = (RETRY_BASE_MS shl attempt.coerceAtMost(5)).coerceAtMost(RETRY_MAX_MS)
        // This uses the same lock as connect and disconnect, so replacing the job cannot
        // interleave with their cancel. The delayed connect rechecks that the token is still
        // current.
        synchronized(this) {
            retryJob?.cancel()
            retryJob = scope.launch { delay(delayMs); connect(token) }
        }
    }

    fun joinChat(chatId: String) {
        // The chat is recorded before the emit, so it is rejoined on the next connect even when no
        // socket exists now.
        synchronized(joined) { joined.add(chatId) }
        socket?.emit("join_chat", chatId)
    }

    // Чат больше не возвращаем в комнаты при переподключении
    fun forgetChat(chatId: String) {
        synchronized(joined) { joined.remove(chatId) }
    }

    fun joinThread(chatId: String, postId: String) {
        // Keyed by postId, so each post maps to one chat. Joining again overwrites the chat and
        // keeps the post's position.
        synchronized(threads) { threads[postId] = chatId }
        socket?.emit("join_thread", threadPayload(chatId, postId))
    }

    fun leaveThread(chatId: String, postId: String) {
        synchronized(threads) { threads.remove(postId) }
        socket?.emit("leave_thread", threadPayload(chatId, postId))
    }

    private fun threadPayload(chatId: String, postId: String) =
        JSONObject(mapOf("postId" to postId, "chatId" to chatId))

    /**
     * Searches outbox first, then failed, and publishes only when something was removed. If the
     * entry was already emitted, its timeout check finds no entry and does nothing.
     */
    fun cancelPending(clientId: String) {
        val gone = synchronized(outbox) { outbox.remove(clientId) ?: failed.remove(clientId) }
        if (gone != null) publish()
    }

    // Отклонённое сообщение возвращается в очередь со сброшенными счётчиками
    fun retrySend(clientId: String) {
        // Only entries in failed can be revived. The reset makes drain treat the entry as never
        // sent, with no pause and a fresh rate budget, and it goes back in at the end of outbox.
        val revived = synchronized(outbox) {
            val entry = failed.remove(clientId) ?: return@synchronized false
            entry.reason = null; entry.emittedOn = -1; entry.notBefore = 0L; entry.rateRetries = 0
            outbox[clientId] = entry
            true
        }
        if (!revived) return
        publish()
        wake.trySend(Unit)
    }

    // Есть ли незавершённые загрузки или неподтверждённые отправки
    fun hasPending(): Boolean = UploadsInFlight.active || synchronized(outbox) { outbox.isNotEmpty() }

    /**
     * Lists only entries still waiting in outbox. Failed entries are not included.
     */
    fun pending(chatId: String): List<Outgoing> = synchronized(outbox) {
        outbox.values.map { it.outgoing }.filter { it.chatId == chatId }
    }

    fun typingStart(chatId: String) {
        socket?.emit("typing_start", chatId)
    }

    fun typingStop(chatId: String) {
        socket?.emit("typing_stop", chatId)
    }

    fun sendMessage(
        chatId: String,
        content: String? = null,
        type: String = "text",
        attachments: List<Attachment> = emptyList(),
        replyToId: String? = null,
        quote: String? = null,
        forwardedFromId: String? = null,
        forwardedFromMsgId: String? = null,
        threadParentId: String? = null,
        clientId: String = newClientId(),
    ): Outgoing {
        val obj = JSONObject().apply {
            put("chatId", chatId)
            put("type", type)
            // Blank content and blank quotes are left out of the packet and stored as null in the
            // Outgoing.
            if (!content.isNullOrBlank()) put("content", content)
            if (replyToId != null) put("replyToId", replyToId)
            if (!quote.isNullOrBlank()) put("quote", quote)
            if (forwardedFromId != null) put("forwardedFromId", forwardedFromId)
            if (forwardedFromMsgId != null) put("forwardedFromMsgId", forwardedFromMsgId)
            if (threadParentId != null) put("threadParentId", threadParentId)
            if (attachments.isNotEmpty()) put("media", JSONArray().also { arr ->
                for (a in attachments) arr.put(
                    JSONObject().apply {
                        put("url", a.url)
                        put("type", a.type)
                        a.filename?.let { put("filename", it) }
                        a.size?.let { put("size", it) }
                        a.duration?.let { put("duration", it) }
                        // A width or height of zero or less is left out of the packet.
                        a.width?.takeIf { it > 0 }?.let { put("width", it) }
                        a.height?.takeIf { it > 0 }?.let { put("height", it) }
                        a.thumbnail?.let { put("thumbnail", it) }
                    },
                )
            })
        }
        // Свой комментарий помечаем сразу, не дожидаясь ответа сервера
        if (threadParentId != null) rememberOwnComment(clientId)
        // Returns the same Outgoing the queue holds, so callers can match it later by clientId.
        return enqueue(
            obj,
            Outgoing(
                clientId,
                chatId,
                type,
                content?.takeIf { it.isNotBlank() },
                replyToId,
                quote?.takeIf { it.isNotBlank() },
                attachments,
                threadParentId = threadParentId,
            ),
        )
    }

    // Ставит сообщение в очередь отправки
    private fun enqueue(obj: JSONObject, outgoingMessage: Outgoing): Outgoing {
        // clientId and the silent flag must be put into the payload before PendingSend is built.
        // PendingSend.packet snapshots the payload text at construction, and that text is what
        // gets saved and restored.
        obj.put("clientId", outgoingMessage.clientId)
        // Тихая отправка не касается комментариев
        if (outgoingMessage.threadParentId == null && silentFor?.invoke(outgoingMessage.chatId) == true) {
            obj.put("silent", true)
        }
        val entry = PendingSend(outgoingMessage, obj)
        // Reusing an existing clientId replaces that entry. LinkedHashMap keeps the key's original
        // position, so the replacement is sent in the old entry's place.
        synchronized(outbox) { outbox[outgoingMessage.clientId] = entry }
        publish()
        wake.trySend(Unit)
        return outgoingMessage
    }

    // Файл очереди отдельно для каждого аккаунта
    private fun outboxFile(userId: String?): File? {
        // With no app context or no usable user id there is no file, so the queue lives in memory
        // only.
        val ctx = AppLocale.appContext() ?: return null
        // Only letters, digits and '-' survive. For example, "ab/12" becomes "ab12" and is saved
        // under cache/u-ab12/outbox.json, while an id made only of other characters gets no file.
        val safe = userId?.filter { it.isLetterOrDigit() || it == '-' }
        if (safe.isNullOrEmpty()) return null
        return File(File(File(ctx.filesDir, "cache"), "u-$safe"), "outbox.json")
    }

    private suspend fun watchAccount() {
        var armed = false
        var last: String? = null
        // The first value never counts as a switch. For example, null followed by "u1" calls
        // adopt(null, false) and then adopt("u1", true), which discards the queue kept in memory
        // for null.
        tokens.userId.distinctUntilChanged().collect { id ->
            // При смене аккаунта очередь прежнего не переносится
            val replace = armed && last != id
            armed = true
            last = id
            owner = id
            adopt(id, replace)
        }
    }

    internal suspend fun adopt(userId: String?, replace: Boolean) {
        // Both files are read off the main thread before any lock is taken, so file IO never runs
        // while outbox or ownCommentIds is held.
        val stored = withContext(Dispatchers.IO) { readOutbox(userId) }
        val owned = withContext(Dispatchers.IO) { readOwnComments(userId) }
        _ownComments.value = synchronized(ownCommentIds) {
            // The stored ids go in first and the kept in-memory ids after them. When the trim
            // drops the oldest ids, the ones remembered in this process survive.
            val kept = if (replace) LinkedHashSet() else LinkedHashSet(ownCommentIds)
            ownCommentIds.clear()
            ownCommentIds.addAll(owned)
            ownCommentIds.addAll(kept)
            trimOwnComments()
            ownCommentIds.toSet()
        }
        synchronized(outbox) {
            if (replace) {
                outbox.clear()
                failed.clear()
            }
            // A restored entry replaces an in-memory one with the same clientId, and an unparsable
            // packet is skipped. Restored entries start with emittedOn = -1, so the wake below
            // makes drain send them.
            stored.forEach { saved ->
                val restored = restore(saved) ?: return@forEach
                if (saved.failed) failed[saved.clientId] = restored
                else outbox[saved.clientId] = restored
            }
        }
        republish()
        // A save is requested only when something was read, so the merged queue is written back to
        // the file.
        if (stored.isNotEmpty()) saveWake.trySend(Unit)
        wake.trySend(Unit)
    }

    private fun restore(storedSend: StoredSend): PendingSend? {
        // Returns null when the saved packet is not valid JSON. The stored reason is carried over
        // so failed entries keep their message.
        val packet = runCatching { JSONObject(storedSend.packet) }.getOrNull() ?: return null
        return PendingSend(storedSend.toOutgoing(), packet).also { it.reason = storedSend.reason }
    }

    private fun readOutbox(userId: String?): List<StoredSend> {
        val file = outboxFile(userId) ?: return emptyList()
        if (!file.exists()) return emptyList()
        // An unreadable file is deleted, so one bad file does not break every later load, and its
        // entries are lost.
        return runCatching { json.decodeFromString(ListSerializer(StoredSend.serializer()), file.readText()) }
            .onFailure {
                Log.w(TAG, "очередь не читается: ${it.message}")
                file.delete()
            }
            .getOrNull()
            ?: emptyList()
    }

    // Сохраняет очередь и метки своих комментариев по сигналу saveWake
    private suspend fun saver() {
        while (true) {
            saveWake.receive()
            val userId = owner
            // Owner and payload are captured before the IO switch. writeOutbox compares owner
            // again on the IO thread and skips the write if the account changed in between.
            val payload = stored()
            // The dirty flag is cleared before copying. A comment remembered during the write sets
            // the flag again and triggers another save.
            val ownIds = if (ownCommentsDirty) {
                ownCommentsDirty = false
                synchronized(ownCommentIds) { ownCommentIds.toList() }
            } else null
            try {
                withContext(Dispatchers.IO) {
                    writeOutbox(userId, payload)
                    if (ownIds != null) writeOwnComments(userId, ownIds)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "очередь не сохранилась: ${e.message}")
            }
        }
    }

    private fun writeOutbox(userId: String?, stored: List<StoredSend>) {
        // Не пишем в файл аккаунта, который уже сменился
        if (owner != userId) return
        val file = outboxFile(userId) ?: return
        // An empty queue deletes the file instead of writing an empty list.
        if (stored.isEmpty()) {
            file.delete()
            return
        }
        val parent = file.parentFile ?: return
        if (!parent.isDirectory && !parent.mkdirs()) return
        runCatching { file.writeText(json.encodeToString(ListSerializer(StoredSend.serializer()), stored)) }
            .onFailure { Log.w(TAG, "очередь не записалась: ${it.message}") }
    }

    @Volatile
    private var ownCommentsDirty = false
    /**
     * Marks a comment as own the moment it is sent. The set grows here and is capped by
     * trimOwnComments.
     */
    private fun rememberOwnComment(clientId: String) {
        _ownComments.value = synchronized(ownCommentIds) {
            ownCommentIds.add(clientId)
            trimOwnComments()
            ownCommentIds.toSet()
        }
        ownCommentsDirty = true
        saveWake.trySend(Unit)
    }

    private fun trimOwnComments() {
        // Порядок вставки: удаляем самые старые
        while (ownCommentIds.size > OWN_COMMENTS_MAX) {
            ownCommentIds.remove(ownCommentIds.first())
        }
    }

    /**
     * Lives in the same per-account folder as outbox.json, so it has no file exactly when the
     * outbox has none.
     */
    private fun ownCommentsFile(userId: String?): File? =
        outboxFile(userId)?.parentFile?.let { File(it, "own-comments.json") }

    private fun readOwnComments(userId: String?): List<String> {
        val file = ownCommentsFile(userId) ?: return emptyList()
        if (!file.exists()) return emptyList()
        return runCatching { json.decodeFromString(ListSerializer(String.serializer()), file.readText()) }
            .onFailure {
                Log.w(TAG, "метки своих комментариев не читаются: ${it.message}")
                file.delete()
            }
            .getOrNull() ?: emptyList()
    }

    /**
     * Unlike writeOutbox, an empty list is still written as a file.
     */
    private fun writeOwnComments(userId: String?, ids: List<String>) {
        if (owner != userId) return
        val file = ownCommentsFile(userId) ?: return
        val parent = file.parentFile ?: return
        if (!parent.isDirectory && !parent.mkdirs()) return
        runCatching { file.writeText(json.encodeToString(ListSerializer(String.serializer()), ids)) }
            .onFailure {
                Log.w(TAG, "метки своих комментариев не записались: ${it.message}")
            }
    }

    /**
     * Outbox entries are stored with no reason and failed ones with their reason. stored sets
     * failed from reason != null, which is how adopt sorts them back into the right map.
     */
    private fun stored(): List<StoredSend> = synchronized(outbox) {
        outbox.values.map { it.outgoing.stored(it.packet, null) } +
            failed.values.map { it.outgoing.stored(it.packet, it.reason) }
    }

    private fun queued(): List<Queued> = synchronized(outbox) {
        // Waiting entries come first, then failed ones built with the extra true argument and
        // their reason.
        outbox.values.map { Queued(it.outgoing) } + failed.values.map { Queued(it.outgoing, true, it.reason) }
    }

    /**
     * Updates the UI snapshot only. publish also schedules a save.
     */
    private fun republish() {
        _queue.value = queued()
    }

    private fun publish() {
        republish()
        saveWake.trySend(Unit)
    }

    // Отклонённое сообщение переходит в failed (если может там остаться) и показывается уведомление
    private fun reject(entry: PendingSend, reason: String) {
        entry.reason = reason
        // An entry that may not stay is simply dropped, because callers have already taken it out
        // of outbox. The publish and the notice happen either way.
        if (mayStayFailed(entry.outgoing)) {
            synchronized(outbox) {
                failed[entry.outgoing.clientId] = entry
                // Keeps at most 50 failed entries, evicting the oldest by insertion.
                while (failed.size > FAILED_LIMIT) failed.remove(failed.keys.first())
            }
        }
        publish()
        Notices.show(text(R.string.outbox_not_sent_notice, "Не ушло: $reason", reason))
    }

    /**
     * Each wake runs one drain pass. A failing pass is logged and the loop waits for the next
     * wake, and cancellation is rethrown to stop it.
     */
    private suspend fun pump() {
        while (true) {
            wake.receive()
            try {
                drain()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "досылка споткнулась: ${e.message}")
            }
        }
    }

    // Отправляет всё, что ещё не уходило на текущем подключении
    private suspend fun drain() {
        while (true) {
            // drain stops as soon as there is no connected socket. EVENT_CONNECT wakes it again
            // later.
            val s = socket ?: return
            if (!s.connected()) return
            // The generation is read on every pass, so a reconnect during a pacing delay makes the
            // following passes resend under the new generation.
            val gen = generation
            // Picks the first entry, in insertion order, that has not been sent on this
            // generation.
            val next = synchronized(outbox) { outbox.values.firstOrNull { it.emittedOn != gen } }
                ?: return
            // If the head entry is paused, drain returns and the entries behind it wait too, until
            // the delayed wake from retryLater.
            if (next.notBefore > System.currentTimeMillis()) return
            val wait = rateWait()
            // After waiting, the loop starts over from the top, because the socket, the generation
            // or the queue may have changed during the delay.
            if (wait > 0) { delay(wait); continue }
            emitPending(s, next)
        }
    }

    /**
     * paceDelay works out a wait from the recent send times and SEND_BURST. drain treats any
     * positive result as a pause before the next send.
     */
    private fun rateWait(): Long = synchronized(recentSends) {
        paceDelay(recentSends, System.currentTimeMillis(), SEND_BURST)
    }

    private fun emitPending(s: Socket, entry: PendingSend) {
        val gen = generation
        val emission = synchronized(outbox) {
            // Identity check: an entry cancelled, confirmed or replaced between drain picking it
            // and this call is not sent.
            if (outbox[entry.outgoing.clientId] !== entry) return
            // emission counts sends of this entry. The timeout below compares it to tell its own
            // send from a later resend.
            entry.emission++
            entry.emittedOn = gen
            entry.emission
        }
        // Every send is timestamped for pacing, including resends after a reconnect.
        synchronized(recentSends) { recentSends.addLast(System.currentTimeMillis()) }
        s.emit("send_message", entry.payload)
        // Нет подтверждения за отведённое время на живом подключении — считаем неотправленным
        scope.launch {
            delay(SEND_TIMEOUT_MS)
            val gone = synchronized(outbox) {
                val current = outbox[entry.outgoing.clientId] ?: return@launch
                // The timer gives up if the entry was resent, a reconnect happened or the link is
                // down. Only a send on a connection that stayed up for 30 s without an echo is
                // rejected.
                if (current.emission != emission || current.emittedOn != gen
                    || generation != gen || !_connected.value
                ) return@launch
                outbox.remove(entry.outgoing.clientId)
                current
            }
            val message = text(R.string.data_send_not_confirmed, "Сервер не подтвердил отправку — сообщение не ушло")
            reject(gone, message)
            emit(SocketEvent.ServerError(message, null, gone.outgoing))
        }
    }

    /**
     * A rate limit is recognised either by its code or by the server's reason text prefix.
     */
    private fun isRateLimit(code: String?, reason: String): Boolean =
        code == "rate_limited" || reason.startsWith("Слишком много сообщений")

    // Откладывает повтор после ограничения частоты; false — попытки исчерпаны
    private fun retryLater(clientId: String, retryAfterMs: Long): Boolean {
        // Worked example with retryAfterMs 1,000: the first retry waits max(1,000, 1,500) × 1 =
        // 1.5 s, then 3 s, 4.5 s and 6 s. The fifth limit returns false and the entry is rejected.
        val entry = synchronized(outbox) { outbox[clientId] } ?: return false
        if (entry.rateRetries >= RATE_RETRIES) return false
        entry.rateRetries++
        val wait = maxOf(retryAfterMs, RATE_PAUSE_MS) * entry.rateRetries
        entry.notBefore = System.currentTimeMillis() + wait
        // emittedOn = -1 makes drain pick the entry again. notBefore holds drain back until the
        // delayed wake.
        entry.emittedOn = -1
        scope.launch { delay(wait); wake.trySend(Unit) }
        return true
    }

    /**
     * Each call makes a new random id with the "a-" prefix.
     */
    private fun newClientId(): String = "a-" + UUID.randomUUID()

    // Отметки о прочтении уходят пачками; пустой список тоже отправляется
    fun readMessages(chatId: String, messageIds: List<String>) {
        val s = socket ?: return
        val uniq = messageIds.distinct()
        // Duplicates are removed first. For example, 450 ids give batches of 200, 200 and 50, and
        // an empty list still sends one emit with an empty array.
        val batches = if (uniq.isEmpty()) listOf(emptyList<String>()) else uniq.chunked(READ_BATCH)
        batches.forEach { chunk ->
            s.emit("read_messages", JSONObject(mapOf("chatId" to chatId, "messageIds" to JSONArray(chunk))))
        }
    }

    fun setForeground(value: Boolean) {
        foreground = value
        // Returning to the foreground resets the backoff, so the next retry starts at the shortest
        // delay with a full attempt budget.
        if (value) retryAttempt = 0
        socket?.emit("app_state", JSONObject(mapOf("foreground" to value)))
    }

    /**
     * Takes only the first argument, and only when it is a JSON object. Otherwise it returns null.
     */
    internal fun obj(args: Array<out Any?>): JSONObject? = args.firstOrNull() as? JSONObject

    // Запоминаем последние удалённые чаты, чтобы не сообщать об удалении дважды
    private val deletionsSeen = LinkedHashSet<String>()
    /**
     * Remembers the last 200 deleted chat ids. Once an id is evicted, a later deletion event for
     * it is reported again.
     */
    private fun firstDeletion(chatId: String): Boolean = synchronized(deletionsSeen) {
        if (!deletionsSeen.add(chatId)) return false
        if (deletionsSeen.size > 200) deletionsSeen.remove(deletionsSeen.first())
        true
    }

    private fun chatChanged(args: Array<out Any?>) {
        val d = obj(args) ?: return
        // Takes "chatId" first and falls back to "id". When both are missing or blank, no event is
        // emitted.
        val id = text(d, "chatId") ?: text(d, "id") ?: return
        emit(SocketEvent.ChatChanged(id))
    }

    /**
     * JSON null, a missing key and a blank value all give null. Other values come back in
     * optString's string form.
     */
    internal fun text(d: JSONObject, key: String): String? =
        if (d.isNull(key)) null else d.optString(key).takeIf { it.isNotBlank() }

    private fun jsonObject(d: JSONObject, key: String): JsonObject? =
        d.optJSONObject(key)?.let {
            // A value that is not an object gives null. A failed conversion also gives null rather
            // than throwing.
            runCatching { json.parseToJsonElement(it.toString()) as JsonObject }.getOrNull()
        }

    // Событие дружбы несёт либо объект from, либо userId
    private fun userId(args: Array<out Any?>): String? {
        val d = obj(args) ?: return null
        // When a "from" object is present, its id is returned, or null if blank, and the top-level
        // userId is not consulted.
        d.optJSONObject("from")?.let { return it.optString("id").takeIf { v -> v.isNotBlank() } }
        return text(d, "userId")
    }

    private inline fun <reified T> decode(args: Array<out Any?>): T? {
        val d = obj(args) ?: return null
        // A payload that fails to decode is logged and gives null, so the handler emits nothing.
        return runCatching { json.decodeFromString<T>(d.toString()) }
            .onFailure { Log.w(TAG, "не разобрал событие: ${it.message}") }
            .getOrNull()
    }

    private fun emit(event: SocketEvent) {
        // tryEmit never suspends. When the buffer is full, the oldest event is dropped.
        _events.tryEmit(event)
    }

    // Входящее с нашим clientId подтверждает отправку
    private fun onIncoming(message: Message) {
        // Every incoming message is emitted first. A clientId then confirms and removes the
        // matching entry from outbox, or from failed. Messages without a clientId only emit.
        emit(incomingEvent(message))
        val cid = message.clientId ?: return
        val removed = synchronized(outbox) { outbox.remove(cid) ?: failed.remove(cid) }
        if (removed != null) publish()
    }

    private fun retryLater(pause: Long) {
        scope.launch {
            delay(pause)
            wake.trySend(Unit)
        }
    }

    private fun scheduleRetry(token: String, pause: Long) {
        scope.launch {
            delay(pause)
            // Переподключаемся, только если приложение на переднем плане и токен не сменился.
            if (!foreground) return@launch
            if (tokens.current() != token) return@launch
            connect(token)
        }
    }

    /**
     * Same account-switch rule as the private watchAccount, fed by the given flow. owner is set
     * before adopt, so saves from then on go to the new account's file.
     */
    suspend fun watchAccount(owners: Flow<String?>) {
        var known = false
        var previous: String? = null
        owners.collect { s ->
            owner = s
            // Смена владельца учитывается только после первого полученного значения.
            adopt(s, known && s != previous)
            known = true
            previous = s
        }
    }

    /** Обработчики звонковых сигналов ([callEvents]) вне корутин. */
    private val handlers = CopyOnWriteArraySet<(CallEvent) -> Unit>()

    init {
        // Each call event is passed to every registered handler in turn. The copy-on-write set
        // lets a handler add or remove handlers while it is being called.
        scope.launch { callEvents.collect { e -> handlers.forEach { it(e) } } }
    }

    fun addHandler(handler: (CallEvent) -> Unit) {
        handlers.add(handler)
    }

    fun removeHandler(handler: (CallEvent) -> Unit) {
        handlers.remove(handler)
    }

    /** ICE-кандидат собеседнику ([body] — JSON `{candidate,sdpMid,sdpMLineIndex}`). */
    fun callIce(targetUserId: String, body: String) = sendIceCandidate(targetUserId, body)

    /**
     * Держать сокет на сессии [token] (после переподключения звонка). Токен, который уже не
     * текущий, не подключается; при [reportFailure] это попадает в лог.
     */
    fun sendSession(token: String, reportFailure: Boolean = false) {
        // Checks the token before connect, which checks it again. reportFailure only controls the
        // log line.
        if (!tokens.isCurrent(token)) {
            if (reportFailure) Log.w(TAG, "сессия звонка с прежним токеном не отправлена")
            return
        }
        connect(token)
    }

    /** Можно ли переподключаться, пока приложение в фоне (настройка энергосбережения). */
    @Volatile
    private var backgroundRefresh = true

    /**
     * Only scheduleRetry reads this, and only while the app is in the background.
     */
    fun setBackgroundRefresh(value: Boolean) {
        backgroundRefresh = value
    }


    /**
     * One outbox or failed entry. outgoing is what the UI shows, and payload is the exact packet
     * emitted as send_message.
     */
    private class PendingSend(
        val outgoing: Outgoing,
        val payload: JSONObject,
    ) {
        /**
         * Rises on every emit of this entry. The send-timeout coroutine checks it to ignore its
         * own stale timer.
         */
        @Volatile
        var emission = 0

        /**
         * Text snapshot taken at construction, so later payload changes are not saved. enqueue
         * finishes the payload before building the entry.
         */
        val packet: String = payload.toString()

        /**
         * Wall-clock time before which drain must not send this entry. 0 means no pause.
         */
        @Volatile
        var notBefore = 0L

        /**
         * Rate-limit retries used. retryLater refuses once this reaches RATE_RETRIES, and
         * retrySend resets it.
         */
        @Volatile
        var rateRetries = 0

        /**
         * Human-readable rejection text. It is non-null for failed entries and decides whether
         * stored marks the entry as failed.
         */
        @Volatile
        var reason: String? = null

        // Поколение подключения, на котором сообщение ушло; -1 — ещё не отправлялось
        @Volatile
        var emittedOn = -1
    }

    private companion object {
        const val TAG = "Socket"

        /**
         * The most message ids sent in one read_messages emit.
         */
        const val READ_BATCH = 200

        /**
         * Backoff for the client's own reconnects: 2 s doubled per attempt, capped at 60 s, with
         * at most 14 attempts per reset.
         */
        const val RETRY_BASE_MS = 2_000L
        const val RETRY_MAX_MS = 60_000L
        const val RETRY_LIMIT = 14

        /**
         * Passed to paceDelay as the burst size for sends in drain.
         */
        const val SEND_BURST = 8

        /**
         * The minimum pause per rate-limit retry. It is multiplied by the retry number.
         */
        const val RATE_PAUSE_MS = 1_500L

        /**
         * How many rate-limit retries a single entry gets before it is rejected.
         */
        const val RATE_RETRIES = 4

        /**
         * How long an emitted message may wait for its echo on a live connection before it is
         * rejected.
         */
        const val SEND_TIMEOUT_MS = 30_000L

        const val BOT_PRESS_TIMEOUT_MS = 15_000L

        /**
         * The most entries kept in failed. Older ones are evicted first.
         */
        const val FAILED_LIMIT = 50

        const val OWN_COMMENTS_MAX = 3_000
    }
}

/**
 * Holds the same value that connect sends as "alerts" in the handshake auth map.
 */
const val SOCKET_ALERTS = "comments"

// Sorts an incoming message into a comment, a service notice or a plain message.
fun incomingEvent(message: Message): SocketEvent = when {
    // The comment check comes first, so a message that is both a comment and a service message
    // becomes NewComment.
    message.isComment -> SocketEvent.NewComment(message)
    message.isService -> SocketEvent.NewService(message)
    else -> SocketEvent.NewMessage(message)
}

// Needs a chat and a post; blank optional fields become null.
fun commentAlert(
    chatId: String?,
    postId: String?,
    title: String?,
    body: String?,
    channel: String?,
): SocketEvent.CommentAlert? {
    if (chatId.isNullOrBlank() || postId.isNullOrBlank()) return null
    return SocketEvent.CommentAlert(
        chatId,
        postId,
        title.takeUnless { it.isNullOrBlank() },
        body.takeUnless { it.isNullOrBlank() },
        channel.takeUnless { it.isNullOrBlank() },
    )
}

// Whether a failed send may be kept: never for polls, checklists or locations,
// otherwise only when it has text or attachments.
fun mayStayFailed(outgoing: Outgoing): Boolean {
    // For example, a sticker with an attachment is kept. Text of only spaces with no attachments
    // is dropped, and polls, checklists and locations are always dropped.
    if (outgoing.type in setOf("poll", "checklist", "location")) return false
    val text = outgoing.content
    return (text?.isNotBlank() == true) || outgoing.attachments.isNotEmpty()
}

/**
 * Rebuilds the Outgoing from a saved entry, field for field, with attachments restored in the same
 * argument order that stored writes them.
 */
internal fun StoredSend.toOutgoing() = Outgoing(
    clientId = clientId,
    chatId = chatId,
    type = type,
    content = content,
    replyToId = replyToId,
    quote = quote,
    attachments = media.map {
        Attachment(it.url, it.type, it.filename, it.size, it.duration, it.width, it.height, it.thumbnail)
    },
    createdAt = createdAt,
    threadParentId = threadParentId,
)

/**
 * failed is derived from reason, so an entry saved with a null reason is restored into outbox and
 * sent again.
 */
internal fun Outgoing.stored(packet: String, reason: String?) = StoredSend(
    packet = packet,
    clientId = clientId,
    chatId = chatId,
    type = type,
    content = content,
    replyToId = replyToId,
    quote = quote,
    createdAt = createdAt,
    media = attachments.map {
        StoredMedia(it.url, it.type, it.filename, it.size, it.duration, it.width, it.height, it.thumbnail)
    },
    failed = reason != null,
    reason = reason,
    threadParentId = threadParentId,
)
