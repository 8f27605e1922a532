/*
 * Exposes the server's endpoints as suspend functions. Each builds a path and a JSON or multipart
 * body, sends it on the IO dispatcher through one shared OkHttp client, and decodes the answer
 * with one lenient Json codec. Every request goes through the private call(), which adds the
 * bearer token and maps 401 and other non-2xx replies to exceptions. It can also fire
 * onUnauthorized. The renewing counter is shared between me() and call(): while me() stores a
 * renewed token, a 401 on the old token does not log the user out. Path segments and query values
 * pass through seg().
 */
package org.lorvavex.app.data

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.lorvavex.app.R
import org.lorvavex.app.ui.settings.QrLoginRequest

/**
 * HTTP-клиент сервера: `AppConfig.serverUrl + "/api"`, JSON, `Authorization: Bearer`.
 *
 * Любой ответ не 2xx — [ApiException] (`status`, `error` из тела, сырое тело в `raw`).
 * 401 на вызове с токеном — [UnauthorizedException]; если токен за это время не сменился и
 * не обновляется, зовётся [onUnauthorized] (выход). Новый токен из `/auth/me` сохраняется
 * в [tokens] и уходит в [onTokenRenewed].
 */
class Api(
    internal val tokens: TokenStore,
    internal val onUnauthorized: () -> Unit,
    private val onTokenRenewed: suspend (String) -> Unit,
) {
    /** Один JSON на чтение и запись. */
    val codec: Json = Json {
        // Server fields that the models do not declare are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        // Null properties are left out of encoded bodies, and an absent nullable field decodes as
        // null.
        explicitNulls = false
        // A JSON null or an unknown enum value for a property with a default takes that default
        // instead of throwing.
        coerceInputValues = true
        // Model bodies such as ReportBody also carry properties that still hold their default
        // values.
        encodeDefaults = true
    }

    /**
     * This is the same instance as codec, reachable under another name.
     */
    internal val json: Json get() = codec

    /** Корень API; сервер можно сменить на лету, поэтому читается каждый раз. */
    internal val base: String get() = AppConfig.serverUrl + "/api"

    /**
     * One client is shared by every request, open or authorised, so DeviceHeaders applies to all
     * of them. A connect timeout of 15 s and a read timeout of 30 s bound each call.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(DeviceHeaders())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** >0, пока сохраняется обновлённый токен: 401 старого токена тогда не выход. */
    internal val renewing = AtomicInteger(0)

    /** Запрос с токеном. */
    suspend fun raw(verb: String, path: String, body: String? = null): String =
        call(verb, path, jsonBody(verb, body), emptyMap(), auth = true, soft = emptySet())

    /** Запрос без токена: 401 здесь — обычный отказ ([ApiException]). */
    suspend fun rawOpen(verb: String, path: String, body: String? = null, headers: Map<String, String> = emptyMap()): String =
        call(verb, path, jsonBody(verb, body), headers, auth = false, soft = emptySet())

    /** Запрос с токеном и дополнительными заголовками. */
    suspend fun rawWith(verb: String, path: String, body: String? = null, headers: Map<String, String> = emptyMap()): String =
        call(verb, path, jsonBody(verb, body), headers, auth = true, soft = emptySet())

    /** Как [raw], но 401 с кодом из [codes] возвращается телом, а не выходом. */
    suspend fun rawSoft401(verb: String, path: String, body: String?, codes: Set<String>): String =
        call(verb, path, jsonBody(verb, body), emptyMap(), auth = true, soft = codes)

    /** POST одного файла полем [field] (multipart). */
    suspend fun rawMultipart(path: String, field: String, file: File, mime: String): String {
        // The file is streamed as one form-data part named by field, with the file's own name as
        // its filename.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(field, file.name, file.asRequestBody(uploadMediaType(mime)))
            .build()
        // This bypasses jsonBody because the multipart body is already built.
        return call("POST", path, body, emptyMap(), auth = true, soft = emptySet())
    }

    /**
     * An explicit body always wins. POST, PUT and PATCH without one get "{}", because OkHttp
     * refuses those methods with no body. Other verbs send nothing. For example, raw("POST",
     * "/auth/logout-all") sends "{}", while raw("DELETE", "/sessions/x") sends no body.
     */
    private fun jsonBody(verb: String, body: String?): RequestBody? = when {
        body != null -> body.toRequestBody(JSON)
        verb == "POST" || verb == "PUT" || verb == "PATCH" -> "{}".toRequestBody(JSON)
        else -> null
    }

    /**
     * This is the one place that talks to the network. Every public call ends here and gets the
     * body text back, or one of the exceptions below.
     */
    private suspend fun call(
        verb: String,
        path: String,
        body: RequestBody?,
        headers: Map<String, String>,
        auth: Boolean,
        soft: Set<String>,
    ): String = withContext(Dispatchers.IO) {
        // An authorised call with no stored token fails before any network traffic, and it does
        // not call onUnauthorized.
        val token = if (auth) tokens.current() ?: throw UnauthorizedException() else null
        // base is read for each request, so a server switch takes effect on the next call. path is
        // appended as given, so callers must already have encoded its segments with seg().
        val request = Request.Builder().url(base + path).method(verb, body).apply {
            // Extra headers go first and the token last. header() replaces earlier values, so a
            // caller's Authorization header is overwritten on authorised calls.
            headers.forEach { (k, v) -> header(k, v) }
            token?.let { header("Authorization", "Bearer $it") }
        }.build()
        // use closes the response after the body has been read fully. A missing body becomes an
        // empty string.
        client.newCall(request).execute().use { response ->
            val answer = response.body?.string().orEmpty()
            // A 401 gets special handling only when a token was sent. On open calls it falls
            // through to ApiException like any other refusal.
            if (response.code == 401 && token != null) {
                // If the body's top-level code is one of soft, the 401 answer is returned as a
                // normal result, without logging out or throwing.
                if (soft.isNotEmpty() && errorCode(answer) in soft) return@withContext answer
                // The logout fires only when no renewal is in progress and the stored token is
                // still the one that was sent. A 401 on a token that has since been replaced
                // leaves the new session alone.
                if (renewing.get() == 0 && tokens.current() == token) onUnauthorized()
                // The exception is thrown whether or not the logout fired.
                throw UnauthorizedException()
            }
            // For any other non-2xx reply, the message is the body's error field when it decodes,
            // otherwise a fallback carrying the status. The raw body stays on the exception, which
            // putPreference relies on for 409.
            if (!response.isSuccessful) {
                val reason = runCatching { codec.decodeFromString(ErrorResponse.serializer(), answer).error }.getOrNull()
                throw ApiException(
                    response.code,
                    reason ?: text(R.string.server_answered, "Сервер ответил ${response.code}", response.code),
                    answer,
                )
            }
            // On success the body is returned as text, which may be empty.
            answer
        }
    }

    /**
     * Returns null for a body that is not a JSON object, has no code, or does not parse at all.
     */
    private fun errorCode(body: String): String? = runCatching {
        ((codec.parseToJsonElement(body) as? JsonObject)?.get("code") as? JsonPrimitive)?.content
    }.getOrNull()

    // ── auth ──────────────────────────────────────────────────────────────

    /** Я сам (`GET /auth/me`). Новый токен в ответе сохраняется и уходит в [onTokenRenewed]. */
    suspend fun me(): User {
        // This goes through raw, so a 401 here follows the logout rules in call().
        val answer = codec.decodeFromString(MeResponse.serializer(), raw("GET", "/auth/me"))
        val fresh = answer.token
        // Only a non-blank token that differs from the stored one counts as a renewal. An echo of
        // the current token saves nothing.
        if (!fresh.isNullOrBlank() && fresh != tokens.current()) {
            // The counter is raised before the token is saved, so a 401 that another request gets
            // on the old token during the save does not log out. finally lowers it even if saving
            // or onTokenRenewed throws.
            renewing.incrementAndGet()
            try {
                tokens.save(fresh, answer.user.id)
                onTokenRenewed(fresh)
            } finally {
                renewing.decrementAndGet()
            }
        }
        // The user is returned whether or not a new token came with it.
        return answer.user
    }

    /** Вход по имени и паролю (`POST /auth/login`); 401 — неверные данные. */
    suspend fun login(username: String, password: String): AuthResponse =
        decode(AuthResponse.serializer(), rawOpen("POST", "/auth/login", obj { put("username", username); put("password", password) }))

    /**
     * This is an open call, so a 401 here is an ApiException, not a logout.
     */
    suspend fun register(username: String, password: String, displayName: String): AuthResponse = decode(
        AuthResponse.serializer(),
        rawOpen("POST", "/auth/register", obj { put("username", username); put("password", password); put("displayName", displayName) }),
    )

    /** Второй фактор по билету входа; 401 — билет уже не годен. */
    suspend fun verifyTwoFactor(ticket: String, code: String): AuthResponse =
        decode(AuthResponse.serializer(), rawOpen("POST", "/auth/2fa/verify", obj { put("ticket", ticket); put("code", code) }))

    /** Новый аккаунт по билету телефона ([publicKey] уходит, только если задан). */
    suspend fun signupPhone(
        signupTicket: String,
        displayName: String,
        username: String?,
        publicKey: String? = null,
        acceptedTerms: Boolean,
    ): SignedIn = signedIn(
        rawOpen(
            "POST", "/auth/phone/signup",
            obj {
                // The signup body always carries the ticket, the display name and acceptTerms.
                put("signupTicket", signupTicket)
                put("displayName", displayName)
                // username is left out when it is null or blank.
                if (!username.isNullOrBlank()) put("username", username)
                // publicKey is left out only when it is null; a blank key is still sent.
                publicKey?.let { put("publicKey", it) }
                put("acceptTerms", acceptedTerms)
            },
            langHeaders(),
        ),
    )

    /**
     * Привязать телефон из [signupTicket] к существующему аккаунту по имени и паролю и войти.
     * Отказ `MFA_REQUIRED` несёт `ticket`; со вторым заходом уходят [attachTicket] и [code].
     */
    suspend fun attachPhone(
        signupTicket: String,
        username: String,
        password: String,
        attachTicket: String? = null,
        code: String? = null,
    ): SignedIn = signedIn(
        rawOpen(
            "POST", "/auth/phone/attach",
            obj {
                // Credentials and signupTicket are always sent. ticket and code are added only on
                // the second attempt, when the caller passes them.
                put("signupTicket", signupTicket)
                put("username", username)
                put("password", password)
                attachTicket?.let { put("ticket", it) }
                code?.let { put("code", it) }
            },
            langHeaders(),
        ),
    )

    /**
     * A 2xx answer without a non-blank token or without a user becomes an ApiException with status
     * 500 and the raw body, so callers only ever receive a SignedIn holding both.
     */
    private fun signedIn(body: String): SignedIn {
        val answer = decode(AuthResponse.serializer(), body)
        val token = answer.token
        val user = answer.user
        if (token.isNullOrBlank() || user == null) throw ApiException(500, text(R.string.server_answered, "Сервер ответил 500", 500), body)
        return SignedIn(token, user)
    }

    suspend fun changePassword(current: String, new: String) {
        // The current password goes in "current" and the new one in "password".
        raw("POST", "/auth/password", obj { put("current", current); put("password", new) })
    }

    /**
     * proof adds either a password or confirmId with confirmCode; a null proof adds nothing.
     */
    suspend fun setFirstPassword(password: String, proof: Proof?) {
        raw("POST", "/auth/password/set", obj { put("password", password); proof(proof) })
    }

    suspend fun deleteAccount(proof: Proof?) {
        // This DELETE carries a JSON body, which jsonBody keeps because it is non-null. With no
        // proof the body is "{}".
        raw("DELETE", "/users/me", obj { proof(proof) })
    }

    /**
     * The proof fields are the only content of the setup body.
     */
    suspend fun twoFactorSetup(proof: Proof?): TwoFactorSetup =
        decode(TwoFactorSetup.serializer(), raw("POST", "/auth/2fa/setup", obj { proof(proof) }))

    /** Включить второй фактор; ответ — коды восстановления. */
    suspend fun twoFactorEnable(code: String): List<String> =
        decode(TwoFactorEnabled.serializer(), raw("POST", "/auth/2fa/enable", obj { put("code", code) })).recoveryCodes

    /**
     * The disable body carries the proof fields and the 2FA code together.
     */
    suspend fun twoFactorDisable(proof: Proof?, code: String) {
        raw("POST", "/auth/2fa/disable", obj { proof(proof); put("code", code) })
    }

    /**
     * The list is unwrapped from the items field of the answer.
     */
    suspend fun sessions(): List<SessionInfo> = decode(SessionsList.serializer(), raw("GET", "/sessions")).items

    suspend fun closeSession(id: String) {
        // The id is encoded as one path segment.
        raw("DELETE", "/sessions/${seg(id)}")
    }

    /** Закрыть все сессии, кроме этой; ответ — сколько закрыто. */
    suspend fun closeOtherSessions(): Int = decode(ClosedCount.serializer(), raw("POST", "/sessions/close-others")).closed

    /** Выйти на всех устройствах, кроме этого. */
    suspend fun logoutEverywhere() {
        raw("POST", "/auth/logout-all")
    }

    /**
     * Failures come back as a failed Result instead of being thrown.
     */
    suspend fun revokeAllSessions(): Result<Unit> = runCatching { logoutEverywhere() }

    /** Что за устройство просит вход по QR. */
    suspend fun qrInfo(id: String): QrInfo = decode(QrInfo.serializer(), raw("GET", "/auth/qr/${seg(id)}"))

    /** Впустить устройство с QR; [seconds] — срок новой сессии, null — без срока. */
    suspend fun qrApprove(id: String, seconds: Int?) {
        // A null seconds leaves the field out entirely, so the body is "{}".
        raw("POST", "/auth/qr/${seg(id)}/approve", obj { seconds?.let { put("seconds", it) } })
    }

    /**
     * Only the request's id reaches the server, and any failure is wrapped in a Result.
     */
    internal suspend fun approveQrLogin(request: QrLoginRequest, seconds: Int?): Result<Unit> =
        runCatching { qrApprove(request.id, seconds) }

    // ── users / profile ───────────────────────────────────────────────────

    suspend fun user(id: String): User = decode(User.serializer(), raw("GET", "/users/${seg(id)}"))

    /**
     * The search text is encoded with seg(), so a space becomes %20.
     */
    suspend fun searchUsers(q: String): List<UserBasic> =
        decode(ListSerializer(UserBasic.serializer()), raw("GET", "/users/search?q=${seg(q)}"))

    /** Поменять поля профиля; переданная `""` стирает поле, null — не трогает. */
    suspend fun updateProfile(
        displayName: String? = null,
        bio: String? = null,
        birthday: String? = null,
        birthDate: String? = null,
        birthdayVisibility: String? = null,
    ): User = decode(
        User.serializer(),
        raw(
            "PATCH", "/users/me",
            obj {
                // Each field is sent only when it is non-null. An empty string is still sent,
                // which is how a field gets erased.
                displayName?.let { put("displayName", it) }
                bio?.let { put("bio", it) }
                (birthDate ?: birthday)?.let { put("birthday", it) }
                // Visibility follows the same rule: null leaves it out.
                birthdayVisibility?.let { put("birthdayVisibility", it) }
            },
        ),
    )

    /**
     * With every argument null, the PATCH body is "{}".
     */
    suspend fun updateSettings(
        hideStoryViews: Boolean? = null,
        hidePushText: Boolean? = null,
        quietFromStrangers: Boolean? = null,
    ): User = decode(
        User.serializer(),
        raw(
            "PATCH", "/users/me/settings",
            obj {
                // Only the settings passed as non-null are written.
                hideStoryViews?.let { put("hideStoryViews", it) }
                hidePushText?.let { put("hidePushText", it) }
                quietFromStrangers?.let { put("quietFromStrangers", it) }
            },
        ),
    )

    /**
     * The new name goes in the JSON body, not in the path.
     */
    suspend fun changeUsername(username: String): User =
        decode(User.serializer(), raw("PUT", "/users/me/username", obj { put("username", username) }))

    /** Свободно ли имя: (свободно, пояснение сервера). */
    suspend fun usernameAvailable(username: String): Pair<Boolean, String?> =
        decode(NameCheck.serializer(), raw("GET", "/users/username-available?username=${seg(username)}"))
            .let { it.available to it.reason }

    /**
     * put with a null number writes an explicit JSON null, unlike the let-guarded fields
     * elsewhere, which drop the key.
     */
    suspend fun setNameColor(color: Int?): User =
        decode(User.serializer(), raw("PUT", "/users/me/name-color", obj { put("nameColor", color) }))

    /**
     * A null days is likewise sent as an explicit JSON null.
     */
    suspend fun setAwayDeletion(days: Int?): User =
        decode(User.serializer(), raw("PUT", "/users/me/away-deletion", obj { put("days", days) }))

    /**
     * The avatar always goes out as image/jpeg under the form field "avatar".
     */
    suspend fun uploadAvatar(file: File): User =
        decode(User.serializer(), rawMultipart("/users/avatar", "avatar", file, "image/jpeg"))

    /**
     * The answer is the updated user.
     */
    suspend fun deleteAvatar(): User = decode(User.serializer(), raw("DELETE", "/users/avatar"))

    /** Видео-аватар: само видео и его кадр-постер одним запросом. */
    suspend fun uploadAvatarVideo(video: File, poster: File): User {
        // The video and its poster travel as two parts of one multipart request, each with its own
        // media type.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("video", video.name, video.asRequestBody(uploadMediaType("video/mp4")))
            .addFormDataPart("poster", poster.name, poster.asRequestBody(uploadMediaType("image/jpeg")))
            .build()
        // This calls call() directly because rawMultipart handles only a single file.
        return decode(User.serializer(), call("POST", "/users/avatar-video", body, emptyMap(), auth = true, soft = emptySet()))
    }

    /**
     * The answer is the updated user.
     */
    suspend fun deleteAvatarVideo(): User = decode(User.serializer(), raw("DELETE", "/users/avatar-video"))

    /** Номер в профиле без проверки; `""` убирает. Ответ — номер, как его сохранил сервер. */
    suspend fun setPhone(phone: String): String? =
        decode(PhoneResult.serializer(), raw("PUT", "/users/me/phone-number", obj { put("phone", phone) })).phone

    /**
     * The answer decodes straight into a list.
     */
    suspend fun birthdays(): List<Birthday> = decode(ListSerializer(Birthday.serializer()), raw("GET", "/users/birthdays"))

    /**
     * Blocking and unblocking share one path: POST blocks here and DELETE undoes it.
     */
    suspend fun block(userId: String) {
        raw("POST", "/users/${seg(userId)}/block")
    }

    /**
     * This DELETE sends no body.
     */
    suspend fun unblock(userId: String) {
        raw("DELETE", "/users/${seg(userId)}/block")
    }

    /**
     * The answer decodes straight into a list.
     */
    suspend fun blockedUsers(): List<UserBasic> = decode(ListSerializer(UserBasic.serializer()), raw("GET", "/users/blocked"))

    /** Жалоба на человека, сообщение или набор стикеров. */
    suspend fun report(targetId: String, reason: String, messageId: String? = null, comment: String? = null, packId: String? = null) {
        // With explicitNulls off, the optional ids and comment that are null are left out of the
        // body.
        raw("POST", "/safety/report", codec.encodeToString(ReportBody.serializer(), ReportBody(targetId, reason, messageId, comment, packId)))
    }

    // ── contacts / friends ────────────────────────────────────────────────

    /** Кто из книги уже здесь: [hashes] — SHA-256 (hex) номеров в E.164. */
    suspend fun matchContacts(hashes: List<String>): List<MatchedContact> = decode(
        ListSerializer(MatchedContact.serializer()),
        raw("POST", "/contacts/match", codec.encodeToString(HashesBody.serializer(), HashesBody(hashes))),
    )

    /**
     * The answer decodes straight into a list.
     */
    suspend fun contactCards(): List<ContactCard> = decode(ListSerializer(ContactCard.serializer()), raw("GET", "/contacts/cards"))

    /**
     * A null avatar is sent as an explicit JSON null, not left out.
     */
    suspend fun setContactCard(userId: String, nickname: String, avatar: String?): ContactCard = decode(
        ContactCard.serializer(),
        raw("PUT", "/contacts/cards/${seg(userId)}", obj { put("nickname", nickname); put("avatar", avatar) }),
    )

    /**
     * The user id is encoded as a path segment.
     */
    suspend fun deleteContactCard(userId: String) {
        raw("DELETE", "/contacts/cards/${seg(userId)}")
    }

    /**
     * The answer decodes straight into a list.
     */
    suspend fun friends(): List<UserPresence> = decode(ListSerializer(UserPresence.serializer()), raw("GET", "/friends"))

    /**
     * The same call as friends(), with errors returned in a Result.
     */
    suspend fun listFriends(): Result<List<UserPresence>> = runCatching { friends() }

    /**
     * The answer decodes straight into a list.
     */
    suspend fun friendRequests(): List<FriendRequest> =
        decode(ListSerializer(FriendRequest.serializer()), raw("GET", "/friends/requests"))

    /**
     * The same call as friendRequests(), with errors returned in a Result.
     */
    suspend fun incomingFriendRequests(): Result<List<FriendRequest>> = runCatching { friendRequests() }

    // ── chats ─────────────────────────────────────────────────────────────

    suspend fun chats(): List<Chat> = decode(ListSerializer(Chat.serializer()), raw("GET", "/chats"))

    /**
     * The chat id is encoded as a path segment.
     */
    suspend fun chat(id: String): Chat = decode(Chat.serializer(), raw("GET", "/chats/${seg(id)}"))

    /**
     * Delegates to chat(id) with no change.
     */
    suspend fun getChat(id: String): Chat = chat(id)

    /** Личный чат с [userId]: найти или создать. */
    suspend fun personalChat(userId: String): Chat =
        decode(Chat.serializer(), raw("POST", "/chats/personal", obj { put("userId", userId) }))

    /** «Избранное»: найти или создать. */
    suspend fun favorites(): Chat = decode(Chat.serializer(), raw("POST", "/chats/favorites"))

    /**
     * The body is encoded from NewGroupBody, not built with obj.
     */
    suspend fun createGroup(name: String, memberIds: List<String>): Chat =
        decode(Chat.serializer(), raw("POST", "/chats/group", codec.encodeToString(NewGroupBody.serializer(), NewGroupBody(name, memberIds))))

    /**
     * Only the name goes in the body.
     */
    suspend fun renameChat(chatId: String, name: String): Chat =
        decode(Chat.serializer(), raw("PUT", "/chats/${seg(chatId)}", obj { put("name", name) }))

    suspend fun addMembers(chatId: String, userIds: List<String>) {
        // The ids go out as a JSON array of strings.
        raw("POST", "/chats/${seg(chatId)}/members", obj { put("userIds", JsonArray(userIds.map(::JsonPrimitive))) })
    }

    /**
     * Both ids are encoded separately as path segments.
     */
    suspend fun removeMember(chatId: String, userId: String) {
        raw("DELETE", "/chats/${seg(chatId)}/members/${seg(userId)}")
    }

    /** Выйти из чата (и убрать его из своего списка). */
    suspend fun leaveChat(chatId: String) {
        // This POST has no explicit body, so jsonBody supplies "{}".
        raw("POST", "/chats/${seg(chatId)}/leave")
    }

    /**
     * This DELETE sends no body.
     */
    suspend fun deleteChat(chatId: String) {
        raw("DELETE", "/chats/${seg(chatId)}")
    }

    /** Очистить историю у себя. */
    suspend fun clearChat(chatId: String) {
        // This POST has no explicit body, so jsonBody supplies "{}".
        raw("POST", "/chats/${seg(chatId)}/clear")
    }

    /** [seconds]: −1 — навсегда, 0 — снять, >0 — на столько секунд. */
    suspend fun setMute(chatId: String, seconds: Int): MuteState =
        decode(MuteState.serializer(), raw("PUT", "/chats/${seg(chatId)}/mute", obj { put("seconds", seconds) }))

    /** Снять звук со всех чатов; ответ — сколько изменилось. */
    suspend fun unmuteAll(): Int = decode(ChangedCount.serializer(), raw("POST", "/chats/unmute-all")).count

    /** Закрепить/открепить чат у себя; ответ — закреплён ли теперь. */
    suspend fun togglePin(chatId: String): Boolean = decode(PinState.serializer(), raw("POST", "/chats/${seg(chatId)}/pin")).isPinned

    /** В архив / из архива; ответ — в архиве ли теперь. */
    suspend fun toggleArchive(chatId: String): Boolean =
        decode(ArchiveState.serializer(), raw("POST", "/chats/${seg(chatId)}/archive")).isArchived

    /** Автоудаление сообщений; null — выключить. */
    suspend fun setAutoDelete(chatId: String, seconds: Int?) {
        // A null seconds is sent as an explicit JSON null.
        raw("PUT", "/chats/${seg(chatId)}/auto-delete", obj { put("seconds", seconds) })
    }

    /**
     * Delegates to uploadChatAvatar.
     */
    suspend fun uploadGroupAvatar(chatId: String, file: File): Chat = uploadChatAvatar(chatId, file)

    /**
     * Delegates to deleteChatAvatar.
     */
    suspend fun removeGroupAvatar(chatId: String): Chat = deleteChatAvatar(chatId)

    /** Только `""` (снять фото) — так его зовёт правка канала. */
    suspend fun setChatAvatarFilename(chatId: String, filename: String): Chat = deleteChatAvatar(chatId)

    /**
     * The answer decodes straight into a list.
     */
    suspend fun chatFolders(): List<FolderDTO> = decode(ListSerializer(FolderDTO.serializer()), raw("GET", "/folders"))

    /** Заменить папки целиком; ответ — папки с id от сервера. */
    suspend fun saveChatFolders(folders: List<FolderDTO>): List<FolderDTO> = decode(
        ListSerializer(FolderDTO.serializer()),
        raw("PUT", "/folders", codec.encodeToString(ListSerializer(FolderDTO.serializer()), folders)),
    )

    /**
     * The answer decodes into a single settings object.
     */
    suspend fun chatsSettings(): ChatsSettingsDTO = decode(ChatsSettingsDTO.serializer(), raw("GET", "/users/me/chats-settings"))

    suspend fun saveChatsSettings(settings: ChatsSettingsDTO) {
        // The whole settings object is encoded and sent with PUT.
        raw("PUT", "/users/me/chats-settings", codec.encodeToString(ChatsSettingsDTO.serializer(), settings))
    }

    /**
     * This DELETE sends no body.
     */
    suspend fun deleteAllDrafts() {
        raw("DELETE", "/drafts")
    }

    // ── messages ──────────────────────────────────────────────────────────

    /** Последние [limit] сообщений до [before] (createdAt), от старых к новым. */
    suspend fun messages(chatId: String, limit: Int = 50, before: String? = null): List<Message> = decode(
        ListSerializer(Message.serializer()),
        raw("GET", "/chats/${seg(chatId)}/messages?limit=$limit" + (before?.let { "&before=${seg(it)}" } ?: "")),
    )

    /** Комментарии к посту канала. */
    suspend fun comments(postId: String): List<Message> =
        decode(ListSerializer(Message.serializer()), raw("GET", "/messages/${seg(postId)}/comments"))

    /**
     * Поиск сообщений. [kind]: "", media, links, files, voice; [from] — id автора; [day] —
     * yyyy-MM-dd; пустые и null не уходят.
     */
    suspend fun searchMessages(
        q: String,
        chatId: String? = null,
        kind: String? = null,
        from: String? = null,
        day: String? = null,
        filter: String? = null,
    ): List<Message> {
        // Pairs whose value is null or empty are dropped, q included, and the rest are encoded and
        // joined with &. For example, q = "hi there" with kind = "media" gives
        // "q=hi%20there&kind=media". If every value is empty, the query string is empty.
        val query = listOf("q" to q, "chatId" to chatId, "kind" to kind, "from" to from, "day" to day, "filter" to filter)
            .filter { !it.second.isNullOrEmpty() }
            .joinToString("&") { "${it.first}=${seg(it.second!!)}" }
        // The query is appended after ? even when it is empty.
        return decode(ListSerializer(Message.serializer()), raw("GET", "/messages/search?$query"))
    }

    /** Медиа из всех чатов страницами. */
    suspend fun mediaPage(cursor: String?): MediaPage =
        decode(MediaPage.serializer(), raw("GET", "/messages/media" + (cursor?.let { "?cursor=${seg(it)}" } ?: "")))

    /** Общие медиа, файлы или ссылки чата ([kind]: media, files, links). */
    suspend fun sharedMedia(chatId: String, kind: String): List<Message> =
        decode(ListSerializer(Message.serializer()), raw("GET", "/chats/${seg(chatId)}/media?kind=${seg(kind)}"))

    // ── invites ───────────────────────────────────────────────────────────

    suspend fun invitePreview(code: String): InvitePreview = decode(InvitePreview.serializer(), raw("GET", "/invite/${seg(code)}"))

    /**
     * The invite code is encoded as a path segment.
     */
    suspend fun joinByInvite(code: String): JoinResult = decode(JoinResult.serializer(), raw("POST", "/invite/${seg(code)}/join"))

    /**
     * Delegates to joinByInvite with no change.
     */
    suspend fun joinInvite(code: String): JoinResult = joinByInvite(code)

    // ── stories ───────────────────────────────────────────────────────────

    suspend fun stories(): List<StoryGroup> = decode(ListSerializer(StoryGroup.serializer()), raw("GET", "/stories"))

    /**
     * The user id is encoded as a path segment.
     */
    suspend fun profileStories(userId: String): List<Story> =
        decode(ListSerializer(Story.serializer()), raw("GET", "/stories/user/${seg(userId)}"))

    /**
     * The answer decodes into a single config object.
     */
    suspend fun storiesConfig(): StoriesConfig = decode(StoriesConfig.serializer(), raw("GET", "/stories/config"))

    /** Опубликовать историю; медиа уже залито через `/messages/upload`. Null-поля не уходят. */
    suspend fun postStory(
        type: String,
        mediaUrl: String?,
        content: String?,
        bgColor: String?,
        mediaDuration: Double?,
        audience: String? = null,
        allowedIds: List<String>? = null,
        excludedIds: List<String>? = null,
        allowScreenshots: Boolean? = null,
        keepOnProfile: Boolean? = null,
        expiresInHours: Int? = null,
        mediaWidth: Int? = null,
        mediaHeight: Int? = null,
    ): Story = decode(
        Story.serializer(),
        raw(
            "POST", "/stories",
            obj {
                // type is always sent; every other field below is added only when non-null.
                put("type", type)
                mediaUrl?.let { put("mediaUrl", it) }
                content?.let { put("content", it) }
                bgColor?.let { put("bgColor", it) }
                mediaDuration?.let { put("mediaDuration", it) }
                audience?.let { put("audience", it) }
                // The id lists go out as JSON arrays of strings.
                allowedIds?.let { put("allowedIds", JsonArray(it.map(::JsonPrimitive))) }
                excludedIds?.let { put("excludedIds", JsonArray(it.map(::JsonPrimitive))) }
                allowScreenshots?.let { put("allowScreenshots", it) }
                keepOnProfile?.let { put("keepOnProfile", it) }
                expiresInHours?.let { put("expiresInHours", it) }
                mediaWidth?.let { put("mediaWidth", it) }
                mediaHeight?.let { put("mediaHeight", it) }
            },
        ),
    )

    /**
     * This POST has no explicit body, so jsonBody supplies "{}".
     */
    suspend fun viewStory(id: String) {
        raw("POST", "/stories/${seg(id)}/view")
    }

    /**
     * This DELETE sends no body.
     */
    suspend fun deleteStory(id: String) {
        raw("DELETE", "/stories/${seg(id)}")
    }

    /**
     * The story id is encoded as a path segment.
     */
    suspend fun storyViewers(id: String): List<StoryViewer> =
        decode(ListSerializer(StoryViewer.serializer()), raw("GET", "/stories/${seg(id)}/viewers"))

    /** Реакция на историю; null снимает. Ответ — реакция, что осталась. */
    suspend fun reactToStory(id: String, emoji: String?): String? =
        decode(StoryReactionResponse.serializer(), raw("POST", "/stories/${seg(id)}/reaction", obj { put("emoji", emoji) })).reaction

    /**
     * The PATCH body is encoded from KeepOnProfileBody, not built with obj.
     */
    suspend fun setStoryKeepOnProfile(id: String, keepOnProfile: Boolean) {
        raw("PATCH", "/stories/${seg(id)}", codec.encodeToString(KeepOnProfileBody.serializer(), KeepOnProfileBody(keepOnProfile)))
    }

    /** Заменить список близких друзей; ответ — список, как его сохранил сервер. */
    suspend fun setCloseFriends(ids: List<String>): List<String> = decode(
        CloseFriendsResponse.serializer(),
        raw("PUT", "/stories/close-friends", obj { put("ids", JsonArray(ids.map(::JsonPrimitive))) }),
    ).closeFriends

    // ── calls ─────────────────────────────────────────────────────────────

    suspend fun callHistory(): List<CallRecord> = decode(ListSerializer(CallRecord.serializer()), raw("GET", "/calls/history"))

    /**
     * The call id is encoded as a path segment.
     */
    suspend fun deleteCall(id: String) {
        raw("DELETE", "/calls/${seg(id)}")
    }

    /**
     * This DELETE sends no body.
     */
    suspend fun clearCallHistory() {
        raw("DELETE", "/calls/history")
    }

    /**
     * An absent iceServers field decodes as an empty list.
     */
    suspend fun iceServers(): IceServersAnswer = decode(IceServersAnswer.serializer(), raw("GET", "/calls/ice-servers"))

    /**
     * Пускает ли правило [key] пользователя [userId] к нам (например, `p2p`). Если сервер
     * такого правила не знает (404), ответ — [orElse].
     */
    suspend fun privacyAllows(userId: String, key: String, orElse: Boolean): Boolean = try {
        // Only an ApiException with status 404 falls back to orElse; every other status is thrown
        // again.
        decode(PrivacyCheck.serializer(), raw("GET", "/privacy/check?userId=${seg(userId)}&key=${seg(key)}")).allowed
    } catch (e: ApiException) {
        if (e.status == 404) orElse else throw e
    }

    /** Отчёт о качестве звонка. */
    suspend fun reportCall(report: JsonObject) {
        // toString on a JsonObject yields its JSON text, which is sent as the body unchanged.
        raw("POST", "/diagnostics/call", report.toString())
    }

    suspend fun trace(tag: String, text: String) {
        // The tag and text go in the JSON body.
        raw("POST", "/diagnostics/trace", obj { put("tag", tag); put("text", text) })
    }

    // ── privacy / preferences ─────────────────────────────────────────────

    suspend fun privacyRules(): Map<String, PrivacyRule> =
        decode(MapSerializer(String.serializer(), PrivacyRule.serializer()), raw("GET", "/privacy"))

    /**
     * The rule is encoded as the request body, and the answer is the rule as the server stored it.
     */
    suspend fun setPrivacyRule(key: String, rule: PrivacyRule): PrivacyRule =
        decode(PrivacyRule.serializer(), raw("PUT", "/privacy/${seg(key)}", codec.encodeToString(PrivacyRule.serializer(), rule)))

    /** Синхронные настройки по ключу. */
    suspend fun preferences(): Map<String, PreferenceItem> =
        decode(PreferencesReply.serializer(), raw("GET", "/preferences")).items.associateBy { it.key }

    /**
     * Записать настройку [key], если её версия на сервере всё ещё [version]; ответ — новая
     * версия. Чужая запись между ними (409) — [PreferenceConflict] с текущим значением.
     */
    suspend fun putPreference(key: String, value: JsonObject, version: Int?): Int = try {
        // version may be null, and it is then left out of PreferenceBody's encoding.
        decode(
            PreferenceVersionReply.serializer(),
            raw("PUT", "/preferences/${seg(key)}", codec.encodeToString(PreferenceBody.serializer(), PreferenceBody(value, version))),
        ).version
    } catch (e: ApiException) {
        // The body is parsed only on a 409, and a body that does not decode yields null.
        val current = if (e.status == 409) {
            e.raw?.let { runCatching { decode(PreferenceConflictBody.serializer(), it).current }.getOrNull() }
        } else {
            null
        }
        // A 409 with a readable current value becomes PreferenceConflict. Any other failure,
        // including a 409 without one, is thrown again unchanged.
        throw if (current != null) PreferenceConflict(current) else e
    }

    /**
     * Returns null when no preference is stored under "data".
     */
    suspend fun linkPreviewSettings(): PreferenceItem? = preferences()["data"]

    /**
     * Writes under the same "data" key that linkPreviewSettings reads.
     */
    suspend fun setLinkPreviewSetting(value: JsonObject, version: Int?): Int = putPreference("data", value, version)

    // ── push / misc ───────────────────────────────────────────────────────

    suspend fun registerDevice(token: String, locale: String) {
        // The platform is always "android".
        raw("POST", "/devices", obj { put("token", token); put("platform", "android"); put("locale", locale) })
    }

    suspend fun unregisterDevice(token: String) {
        // The device token is encoded as a path segment.
        raw("DELETE", "/devices/${seg(token)}")
    }

    /**
     * This is an open call, so it needs no stored token.
     */
    suspend fun appVersion(): AppVersion = decode(AppVersion.serializer(), rawOpen("GET", "/app/version"))

    suspend fun reportCrash(report: CrashReport) {
        // This is also open, so crash reports go out while signed out too.
        rawOpen("POST", "/diagnostics/crash", codec.encodeToString(CrashReport.serializer(), report))
    }

    // ── stickers ──────────────────────────────────────────────────────────

    suspend fun addRecentSticker(id: String) = useSticker(id)

    /**
     * Delegates to markGifUsed.
     */
    suspend fun rememberGif(url: String) = markGifUsed(url)

    /**
     * A body that does not fit the serializer throws from here to the caller.
     */
    private fun <T> decode(serializer: KSerializer<T>, body: String): T = codec.decodeFromString(serializer, body)

    /**
     * Returns JSON text, and an empty builder gives "{}".
     */
    private fun obj(build: JsonObjectBuilder.() -> Unit): String = buildJsonObject(build).toString()

    private fun JsonObjectBuilder.proof(proof: Proof?) {
        // Password proof sets "password"; code proof sets "confirmId" and "confirmCode".
        when (proof) {
            is Proof.Password -> put("password", proof.value)
            is Proof.Code -> { put("confirmId", proof.confirmId); put("confirmCode", proof.code) }
            null -> Unit
        }
    }

    /**
     * Private to Api, so seg and JSON serve only this class.
     */
    private companion object {
        /**
         * One media type for every JSON body, with charset utf-8.
         */
        val JSON = "application/json; charset=utf-8".toMediaType()

        /** Кусок пути или значение запроса: пробел — `%20`, а не `+`. */
        fun seg(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }
}

/** Вход состоялся: токен и пользователь есть оба. */
data class SignedIn(val token: String, val user: User)

/** Подтверждение личности для опасных действий: пароль или код подтверждения. */
sealed interface Proof {
    /**
     * This variant becomes the "password" field in proof().
     */
    data class Password(val value: String) : Proof
    /**
     * This variant becomes "confirmId" and "confirmCode" in proof().
     */
    data class Code(val confirmId: String, val code: String) : Proof
}

/**
 * Absent fields decode to null or 0. With coerceInputValues, a JSON null for latest or minimum
 * also becomes 0.
 */
@Serializable
data class AppVersion(val url: String? = null, val latest: Int = 0, val minimum: Int = 0)

/**
 * A missing list decodes as empty rather than failing.
 */
@Serializable
data class IceServersAnswer(val iceServers: List<IceServerInfo> = emptyList())

/**
 * username and credential stay null when the server omits them.
 */
@Serializable
data class IceServerInfo(val urls: List<String> = emptyList(), val username: String? = null, val credential: String? = null)

/**
 * A missing flag decodes as false.
 */
@Serializable
internal data class ArchiveState(val isArchived: Boolean = false)
